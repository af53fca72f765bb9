package com.raldaro.wcf.data.query;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Defines the scope of a SQL query.
 *
 */
public interface CustomQuery extends Query {

  /**
   * Display name of the parent if the query is used as a plugin data source
   *
   * @param locale The locale to use (@see Locale)
   * @return The displayed name for the query. If no name or blank string is returned, this represents the same
   * behavior as if the query is not used as a plugin data source.
   */
    @NotNull
	String getDisplayParentName(@NotNull Locale locale);
}

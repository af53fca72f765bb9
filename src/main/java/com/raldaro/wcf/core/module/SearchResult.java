package com.raldaro.wcf.core.module;

import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One hit of a search: the matched item together with the SearchAttributes it matched.
 * SearchCriteria and ModuleItem.matches append these to a list, and ModuleSearchListener receives
 * them one at a time. There are two getItemType methods: one returns text localized by the given
 * locale, the other returns the ModuleItemType itself.
 */
public interface SearchResult {

    /**
     * Returns the object associated with the result.
     *
     * @return the object associated with the result. Can't be <code>null</code>.
     */
    @NotNull
    Object getItem();

    /**
     * Returns a description or a name to identify a search result.
     *
     * @param locale  locale to use on the result's name. Can't be {@code null}
     *
     * @return search result's localized name.
     */
    String getItemName( Locale locale);

    /**
     * Returns the translated {@link ModuleItemType} name representing the {@link SearchResult} item.
     *
     *  @param locale the locale to use on the resulting translation. Can't be {@code null}.
     *
     * @return the localized {@link ModuleItemType} name.
     */
    String getItemType(Locale locale);

    /**
     * Gets the {@link ModuleItemType} of the {@link SearchResult}'s item.
     *
     * @return the {@link ModuleItemType} of the {@link SearchResult}'s item.
     */
    @NotNull
    ModuleItemType getItemType();

    /**
     * Gets the {@link Module} of the result.
     *
     * @return the {@link Module} of the result. Can be <code>null</code>.
     */
    @Nullable
    Module getItemModule();

    /**
     * Gets the search attributes that match the result.
     *
     * @return the search attributes that match the result. Can't be <code>null</code>.
     */
    @NotNull
    Set<SearchAttribute> getMatchedAttributes();

    /**
     * Adds attributes to those already matched.
     *
     * @param matches a set of attributes to add. Can't be <code>null</code>.
     */
    void addMatchedAttributes(@NotNull Set<SearchAttribute> matches);

    /**
     * Returns a comma delimited set of matched attributes.
     *
     * @return a comma delimited set of matched attributes, or empty string if there are none. Never <code>null</code>.
     */
    String matchedAsString();
}

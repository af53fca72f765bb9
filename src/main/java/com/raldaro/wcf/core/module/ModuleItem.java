package com.raldaro.wcf.core.module;

import com.raldaro.wcf.data.wcfdo.DataObject;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * An item contained in a module. An item is a loadable, unique object contained in the module.
 * <p/>
 * Not all attributes apply to all module item types.
 */
public interface ModuleItem extends DataObject {

    /**
     * Returns the {@link Module} that owns this item.
     *
     * @return the {@link Module} that owns this item.
     */
    Module getModule();

    /**
     * Returns the ID (and namespace) of this module item.
     *
     * @return the ID (and namespace) of this module item.
     */
    String getFullyQualifiedId();

    /**
     * Returns the type of module item.
     *
     * @return The type of module item. Can't be {@code null}.
     */
    ModuleItemType getItemType();

    /**
     * Determines whether or not this {@link ModuleItem} matches a given search criteria.
     *
     * @param criteria the search criteria.
     * @param matches  list to append {@link SearchResult}s to if any search attributes match.
     * @param locale   locale to use for searching localized name/descriptions. Can't be {@code null}.
     */
    void matches(@NotNull SearchCriteria criteria, List<SearchResult> matches, @NotNull Locale locale);

    /**
     * Returns the timestamp of the last update to this moduleItem.
     *
     * @return the timestamp of the last update to this moduleItem.
     */
    long getTimestamp();
}

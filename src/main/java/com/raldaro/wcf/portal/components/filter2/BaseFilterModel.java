package com.raldaro.wcf.portal.components.filter2;

import java.util.regex.PatternSyntaxException;

import org.jetbrains.annotations.Nullable;

/**
 * The base of the filter models: the simple filter by a text, which subclasses search their items with.
 */
public abstract class BaseFilterModel implements FilterModel {

    /** The text filter, or <code>null</code> for a model that filters by properties only. */
    @Nullable
    protected BaseTextFilter textFilter;

    /**
     * Constructs the model.
     *
     * @param textFilter The text filter, or <code>null</code> for a model that filters by properties only.
     */
    protected BaseFilterModel(@Nullable BaseTextFilter textFilter) {
        this.textFilter = textFilter;
    }

    public void setSimpleCondition(@Nullable String text, boolean regex) throws PatternSyntaxException {
        if (textFilter != null) {
            textFilter.setTextCondition(text, regex);
        }
    }

    public String getInputText() {
        return textFilter == null ? null : textFilter.getInputText();
    }

    /**
     * Keeps the filter for later visits; by default the filter lives as long as the model.
     */
    public void saveFilterState() {
    }

    /**
     * Returns whether the items are shown only as results of a search; by default all items show until filtered.
     *
     * @return <code>true</code> when only search results are shown.
     */
    public boolean isSearchMode() {
        return false;
    }

    public void clearFilter() {
        if (textFilter != null) {
            textFilter.clear();
        }
    }

    public boolean isSet() {
        return isAdvancedMode() || (textFilter != null && textFilter.isSet());
    }
}

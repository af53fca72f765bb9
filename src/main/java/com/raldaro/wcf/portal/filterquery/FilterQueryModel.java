/*
 * Filters a list of data objects either with an advanced property query or with a text filter,
 * depending on the filter style and on whether a query has been entered. isAdvancedMode makes that
 * choice, and applyFilter sends the list to the advanced model or to the text filter. When no
 * filter is set, the list passes through unchanged, except in search mode, which returns nothing.
 */
package com.raldaro.wcf.portal.filterquery;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.portal.components.filter2.BaseFilterModel;
import com.raldaro.wcf.portal.components.filter2.BaseTextFilter;
import com.raldaro.wcf.portal.components.filter2.FilterModel;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class FilterQueryModel extends BaseFilterModel {
    /**
     * Replaced in the jsClassName constructor by a model that carries that class name.
     */
    protected AdvancedFilterQueryModel advancedFilterModel = new AdvancedFilterQueryModel();

    protected FilterQueryModel(@Nullable final BaseTextFilter textFilter) {
        super(textFilter);
    }

    protected FilterQueryModel(@Nullable final BaseTextFilter textFilter, @NotNull final String jsClassName) {
        this(textFilter);

        advancedFilterModel = new AdvancedFilterQueryModel(jsClassName);
    }

    @Override
    public boolean isRegexUsed() {
        // Callers must only ask this when a text filter was given to the constructor.
        assert this.textFilter != null : "invalid assumption that isRegexUsed() will only be called when textFilter is set";

        return this.textFilter.isRegexUsed();
    }

    /**
     * Adds no script options.
     */
    @Override
    public void addJSOptions(@NotNull final List<Pair<String, String>> options) {
    }

    @Override
    public boolean isAdvancedMode() {
        final FilterModel.FilterStyle filterStyle = this.getFilterStyle();

        return !FilterModel.FilterStyle.text.equals(filterStyle) && (FilterModel.FilterStyle.property.equals(filterStyle) || !advancedFilterModel.getFilterQuery().isEmpty());
    }

    @Override
    @NotNull
    public AdvancedFilterQueryModel getAdvancedFilterModel() {
        return advancedFilterModel;
    }

    @NotNull
    public List<DataObject> applyFilter(@NotNull final ComponentContext componentContext, @NotNull final List<DataObject> inputList) {
        if (isSet()) {
            if (isAdvancedMode()) {
                return advancedFilterModel.applyFilter(componentContext, inputList);
            } else {
                assert this.textFilter != null : "invalid assumption that when !isAdvancedMode() textFilter must be set";
                // In text mode the text filter must be a FilterQueryTextFilter; any other subclass
                // fails on this cast.
                return ((FilterQueryTextFilter) this.textFilter).applyFilter(componentContext, inputList);
            }
        } else if (isSearchMode()) {
            return Collections.emptyList();
        } else {
            return inputList;
        }
    }
}

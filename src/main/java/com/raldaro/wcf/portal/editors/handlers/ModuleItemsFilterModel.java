/*
 * Holds the text filter of the definitions frame and turns its current text into a
 * SearchCriteria.Filter for searching modules. It offers only text-style filtering, with regex
 * allowed and no advanced mode, no advanced model and no extra JavaScript options.
 */
package com.raldaro.wcf.portal.editors.handlers;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.data.query.Condition;
import com.raldaro.wcf.core.module.SearchCriteria;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.filter2.AdvancedFilterModel;
import com.raldaro.wcf.portal.components.filter2.BaseFilterModel;
import com.raldaro.wcf.portal.components.filter2.BaseTextFilter;
import com.raldaro.wcf.portal.components.filter2.FilterModel;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The text filter of the definitions frame; an item handler searches the modules with it once it is set.
 */
public class ModuleItemsFilterModel extends BaseFilterModel {

    public ModuleItemsFilterModel() {
        // The text filter that is passed here is the one that later calls read through textFilter.
        super(new BaseTextFilter());
    }

    /**
     * The search filter of the current text: a value is accepted when it matches the text.
     */
    @NotNull
    public SearchCriteria.Filter getSearchFilter() {
        // The returned filter keeps the filter instance that exists at the time of this call.
        final BaseTextFilter filter = textFilter;
        return new SearchCriteria.Filter() {
            public boolean acceptSimple(@Nullable Object value, @NotNull Locale locale) {
                // A value is accepted under the filter's current text and regex setting, in the
                // given locale.
                return filter.accept(value, locale);
            }

            @Nullable
            public Condition getAdvancedCondition() {
                // A null condition means that only values matched one by one, through
                // acceptSimple, are used.
                return null;
            }
        };
    }

    @NotNull
    public String getSearchFieldWidth() {
        // The width is returned as a string, as the frame expects.
        return "15";
    }

    @NotNull
    public String getSearchContext(@NotNull ComponentContext componentContext) {
        return Constants.I18N.getString(componentContext.getLocale(), "definitions");
    }

    public boolean isRegexUsed() {
        return textFilter.isRegexUsed();
    }

    @NotNull
    public FilterModel.FilterStyle getFilterStyle() {
        return FilterModel.FilterStyle.text;
    }

    public boolean isAdvancedMode() {
        return false;
    }

    public boolean isRegexAllowed() {
        return true;
    }

    @NotNull
    public String getFilterJSClassName() {
        // Names the client-side filter class.
        return "TableFilter.Filter";
    }

    public void addJSOptions(@NotNull List<Pair<String, String>> options) {
    }

    @Nullable
    public AdvancedFilterModel getAdvancedFilterModel() {
        return null;
    }
}

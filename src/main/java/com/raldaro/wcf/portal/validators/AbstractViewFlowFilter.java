package com.raldaro.wcf.portal.validators;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.view.filters.ViewFilter;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Filter of the views a flow may go to: beside the checks of every view filter, the view's inputs
 * must be fillable from the flow's context, as the subclass decides in isValidInput. The filter
 * type tells how the flow shows the view.
 */
public abstract class AbstractViewFlowFilter extends ViewFilter {
    public enum FilterType {
        dwell, nextPage, newWindow, nextPageStartFrom, popup
    }

    private FilterType filterType = FilterType.nextPage;

    protected AbstractViewFlowFilter(@Nullable Module currentModule) {
        super(currentModule);
    }

    public FilterType getFilterType() {
        return filterType;
    }

    public void setFilterType(@NotNull FilterType filterType) {
        this.filterType = filterType;
    }

    @Override
    public boolean accept(View view, @NotNull ComponentContext componentContext) {
        return super.accept(view, componentContext) && isValid(view, null, null, componentContext);
    }

    /** Whether the flow, with the given context, may go to the view. */
    public boolean isValid(@NotNull View view, @Nullable ContextKeyMetaDataProvider provider,
                                 @Nullable Map<String, Object> context, @NotNull ComponentContext componentContext) {
        if (!isValidPrimaryContextInput(view.getPrimaryContextInput())) {
            return false;
        }
        for (ContextInput input : view.getContextInputs().values()) {
            if (input.isRequired() && !isValidInput(input, provider, context, componentContext)) {
                return false;
            }
        }
        return true;
    }

    /** Any primary input is valid unless a subclass checks it. */
    protected boolean isValidPrimaryContextInput(@Nullable ContextInput input) {
        return true;
    }

    protected abstract boolean isValidInput(@NotNull ContextInput contextInput, @Nullable ContextKeyMetaDataProvider provider,
                                         @Nullable Map<String, Object> context, @NotNull ComponentContext componentContext);
}

/*
 * Table filter that reads the values to test straight from the table model held by the table
 * state, treating each object under test as a row index. Text filtering looks at cell values,
 * drop-down matching ranks the row's drop-down label against the current search tokens, and an
 * optional message key supplies a localized search context text.
 */
package com.raldaro.wcf.portal.components.table;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.portal.Constants;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlainTableFilterModel extends BasePlainTableFilterModel {

    protected final TableModel tableModel;
    private boolean regexAllowed = true;
    private String searchContextKey;

    protected PlainTableFilterModel(@NotNull final TableState tableState) {
        super(tableState);
        tableModel = tableState.getModel();
    }

    @Override
    public boolean isRegexAllowed() {
        return regexAllowed;
    }

    public void setRegexAllowed(final boolean regexAllowed) {
        this.regexAllowed = regexAllowed;
    }

    public void setSearchContextKey(final String searchContextKey) {
        this.searchContextKey = searchContextKey;
    }

    /**
     * Looks the key up in the portal message bundle for the caller's locale; without a key the
     * context is an empty string.
     */
    @Override
    @NotNull
    public String getSearchContext(@NotNull final ComponentContext componentContext) {
        if (searchContextKey != null) {
            return Constants.I18N.getString(componentContext.getLocale(), searchContextKey);
        }
        return "";
    }
    
    @Override
    @Nullable
    protected Object getTextFilterValue(@NotNull final ComponentContext componentContext, @NotNull final Object obj, final int col) {
        // The object under test is a boxed row index; any other type fails the cast.
        final int row = (Integer) obj;
        return tableModel.getValueAt(componentContext, row, col);        
    }
    
    @Override
    @NotNull
    protected MatchingResult getDropDownResultMatch(@NotNull final ComponentContext componentContext, @NotNull final Object obj) {
        final int row = (Integer) obj;
        final String label = tableModel.getDropDownLabel(componentContext, row);
        return acceptFromDropDown(textFilter.getSearchTokens(), label, componentContext.getLocale());
    }
    
    
}

/*
 * Computes the values that a row table's search compares. Each filtered object is an Integer row
 * index into the view's original model, which is cast to TreeConfigTableModel. Advanced filters
 * read the sorting value, text filters read the cell value, and the drop-down matches the row's
 * label against the search tokens in the context's locale.
 */
package com.raldaro.wcf.components.table2;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.portal.components.table.MatchingResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The search of a row table. The objects filtered are the row indexes of the table's model.
 */
public class RowTableFilterModel extends AbstractRowTableFilterModel {

    public RowTableFilterModel(@NotNull BaseRowTable viewComponent) {
        super(viewComponent, false);
    }

    private TreeConfigTableModel getModel() {
        return (TreeConfigTableModel) viewComponent.getOriginalModel();
    }

    @Override
    @Nullable
    protected Object getAdvancedFilterValue(@NotNull ComponentContext componentContext, @NotNull Object object, int col) {
        TreeConfigTableModel model = getModel();
        // The column is inspected before its value is read, in both value getters.
        model.inspectColumn(componentContext, col);
        // Advanced filters compare the value the model sorts by, not the cell value the text
        // filter reads.
        return model.getValueForSortingAt(componentContext, (Integer) object, col);
    }

    @Override
    @Nullable
    protected Object getTextFilterValue(@NotNull ComponentContext componentContext, @NotNull Object object, int col) {
        TreeConfigTableModel model = getModel();
        model.inspectColumn(componentContext, col);
        return model.getValueAt(componentContext, (Integer) object, col);
    }

    @Override
    @NotNull
    protected MatchingResult getDropDownResultMatch(@NotNull ComponentContext componentContext, @NotNull Object object) {
        // The index is turned into its row object, and the label is built from that row.
        String label = viewComponent.getDropDownItemLabel(componentContext, getModel().getRowAt((Integer) object));
        return acceptFromDropDown(textFilter.getSearchTokens(), label, componentContext.getLocale());
    }
}

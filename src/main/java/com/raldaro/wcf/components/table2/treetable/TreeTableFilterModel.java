/*
 * Supplies the per-node values that the inherited row filtering matches against, reading them from
 * the tree table view component's original model. Each value lookup calls inspectColumn for the
 * column before it reads the value, and that order is kept in both methods. List nodes and
 * label-only nodes give no advanced-filter value in any column, and they give a text-filter value
 * only for the first two columns.
 */
package com.raldaro.wcf.components.table2.treetable;

import com.raldaro.wcf.components.table2.AbstractRowTableFilterModel;
import com.raldaro.wcf.components.tree.LabelOnlyTypeNode;
import com.raldaro.wcf.components.tree.ListTreeNode;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.portal.components.table.MatchingResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TreeTableFilterModel extends AbstractRowTableFilterModel {
    private final TreeConfigTreeTableModel treeTableModel;

    public TreeTableFilterModel(@NotNull TreeTableViewComponent treeTableViewComponent) {
        super(treeTableViewComponent, false);

        // The same model instance serves every lookup for the life of this filter.
        treeTableModel = treeTableViewComponent.getOriginalModel();
    }

    @Override
    @Nullable
    protected Object getAdvancedFilterValue(@NotNull ComponentContext componentContext, @NotNull Object object,
            int col) {
        // Returns before the model is touched, so these node kinds are never inspected for
        // advanced filtering.
        if (object instanceof ListTreeNode || object instanceof LabelOnlyTypeNode) {
            return null;
        }

        treeTableModel.inspectColumn(componentContext, col);
        return treeTableModel.getValueForSortingAt(componentContext, object, col);
    }

    @Override
    @Nullable
    protected DataPoint getTextFilterValue(@NotNull ComponentContext componentContext, @NotNull Object object,
            int col) {
        // Columns 0 and 1 still read from the model for these node kinds; from column 2 on they
        // give null.
        if (col > 1 && (object instanceof ListTreeNode || object instanceof LabelOnlyTypeNode)) {
            return null;
        }

        treeTableModel.inspectColumn(componentContext, col);
        return treeTableModel.getValueAt(componentContext, object, col);
    }

    @Override
    @NotNull
    protected MatchingResult getDropDownResultMatch(@NotNull ComponentContext componentContext,
            @NotNull Object object) {

        // Drop-down matching compares the text filter's search tokens against the label of the
        // node's data object, not against column values.
        DataObject nodeObject = treeTableModel.getNodeDataObject(object);
        String label = viewComponent.getDropDownItemLabel(componentContext, nodeObject);
        return acceptFromDropDown(textFilter.getSearchTokens(), label, componentContext.getLocale());
    }
}

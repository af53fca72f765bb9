/*
 * Exports a tree table to Excel, with the node's depth in the first column. For each body row, the
 * tree state resolves the row to its node. The tree model gives the level shown in the first
 * column. The original tree model gives the values of the other cells.
 */
package com.raldaro.wcf.components.table2.treetable;

import com.raldaro.wcf.components.table2.ExcelTable;
import com.raldaro.wcf.components.table2.RowTableViewComponent;
import com.raldaro.wcf.components.table2.TableViewComponentUtils;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ExcelContext;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.portal.components.table.treetable.TreeTableState;

import org.jetbrains.annotations.NotNull;

public class ExcelTreeTable extends ExcelTable {

    public ExcelTreeTable(RowTableViewComponent viewComponent) {
        super(viewComponent);
    }

    @Override
    protected void renderHeaderCellForFirstColumn(@NotNull ExcelContext excelContext, boolean lastLevel) {
        // Only the last header level gets the localized "level" label; the upper header levels get
        // an empty cell so the columns stay aligned.
        if (lastLevel) {
            excelContext.addCell(TableViewComponentUtils.I18N.getString(
                            excelContext.getLocale(), "level")
            );
        } else {
            excelContext.addCell(""); // add an empty column just to skip spaces
        }

    }

    @Override
    protected void renderBodyCellForFirstColumn(@NotNull ExcelContext excelContext, int row) {
        final TreeTableState treeTableState = (TreeTableState) viewComponent.getTableState();
        final Object node =
                treeTableState.getTreeState().getNodeFromRow(row, excelContext);
        assert node != null;
        // The cell holds the node's depth as a number, as the tree model reports it.
        final int level = treeTableState.getTreeTableModel().getLevel(node);
        excelContext.addCell(level);
    }

    @Override
    @NotNull
    protected DataPoint getExportValue(@NotNull ComponentContext componentContext, int row, int column) {
        final VCTreeTableState treeTableState = (VCTreeTableState) viewComponent.getTableState();

        final Object node =
                treeTableState.getTreeState().getNodeFromRow(row, componentContext);
        assert node != null;

        final TreeConfigTreeTableModel model =
                treeTableState.getOriginalTreeTableModel();
        // Values come from the original model rather than the current tree model, keyed by node
        // and column instead of row.
        return model.getExportValueAt(componentContext, node, column);
    }
}

/*
 * Runs asynchronously under the table's lock object, resolving the node for each row in the scroll
 * bar's visible window. The process always removes itself from the table when done, even if
 * resolving fails.
 */
package com.raldaro.wcf.portal.components.table.treetable;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.OutputType;
import com.raldaro.wcf.portal.async.AsyncProcess;
import com.raldaro.wcf.portal.components.table.largedata.ScrollBarState;

import org.jetbrains.annotations.NotNull;

public class TreeSortProcess extends AsyncProcess {

    private final LargeDataTreeTable treeTable;

    public TreeSortProcess(@NotNull ComponentContext componentContext, @NotNull LargeDataTreeTable treeTable) {
        super(componentContext);
        this.treeTable = treeTable;
    }

    @Override
    protected void execute(@NotNull ComponentContext componentContext) {
        try {
            synchronized (treeTable.getLockObject()) {
                TreeTableState tablsState = treeTable.getTableState();
                ScrollBarState scrollBarState = tablsState.getScrollBarState();

                int rowsToRender = scrollBarState.getVisibleRows();
                int firstVisNode = scrollBarState.getFirstVisibleRow(componentContext, OutputType.ajax);
                int stateRowCount = tablsState.getRowCount(componentContext, OutputType.ajax);

                // Clamps the window at the end of the data. For example, 20 visible rows, a first
                // row of 95 and a count of 100 give 5 rows (95 to 99). A first row past the count
                // gives a negative value, so the loop runs zero times.
                int actualNumberOfRowsToRender = Math.min(rowsToRender, stateRowCount - firstVisNode);

                // resolving each visible row fills the node/row mapping
                for (int row = firstVisNode; row < firstVisNode + actualNumberOfRowsToRender; row++) {
                    tablsState.getTreeState().getNodeFromRow(row, componentContext);
                }

            }
        } finally {
            // Runs even when resolving a row throws, so the table never keeps a finished process
            // registered.
            treeTable.removeProcess(this);
        }
    }
}

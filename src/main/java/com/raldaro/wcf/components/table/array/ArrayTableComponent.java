package com.raldaro.wcf.components.table.array;

import com.raldaro.wcf.components.table.Table;
import com.raldaro.wcf.components.table.TableComponent;
import com.raldaro.wcf.components.table.TableData;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The array table view component (id "wcf.array-table"): a table whose columns are filled from
 * value lists, in column groups. The component keeps what the user chose between renders (page,
 * rows shown, sorted column, filter text and the selected row); each render builds an
 * {@link ArrayTable} with that state and fresh data.
 */
public class ArrayTableComponent extends TableComponent {

    private static final int NO_ROW = -1;

    private int currentPageNum;
    private String showingAll;
    private int rowsLimit = -1;
    private Integer sortColumn;
    private String sortReverse;
    /** The model row number (not the shown position) of the selected row. */
    private int selectedRow = NO_ROW;

    public ArrayTableComponent(@NotNull BaseViewComponent.Builder builder) {
        super(builder);
    }

    @Override
    protected Table createTable() {
        ArrayTable arrayTable = new ArrayTable(this);
        arrayTable.setCurrentPageNum(currentPageNum);
        arrayTable.setShowingAllObject(showingAll);
        arrayTable.setRowsLimit(rowsLimit);
        arrayTable.setCurrentSortColumn(sortColumn);
        arrayTable.setCurrentSortReverse(sortReverse);
        return arrayTable;
    }

    /**
     * Takes the paging, sorting, rows-limit and filter requests of the table's links and form, and
     * the selection of a row or cell, which puts the row's selection-context values in the
     * context and answers with the flow's reaction.
     */
    @Override
    protected Reaction handleAction(ActionContext actionContext, String tableId, int col, int row) {
        if ("true".equals(actionContext.getParameter(Table.PARAM_SUBMIT_LIMIT_FILTER))) {
            String limit = actionContext.getParameter(Table.PARAM_ROWS_LIMIT);
            if (limit != null) {
                try {
                    rowsLimit = Integer.parseInt(limit.trim());
                } catch (NumberFormatException e) {
                    rowsLimit = -1;
                }
            }
            currentFilterValue = actionContext.getParameter(Table.PARAM_FILTER);
            currentPageNum = 0;
            return REDRAW;
        }
        String pageNum = actionContext.getParameter(Table.PARAM_PAGE_NUMBER);
        if (pageNum != null) {
            currentPageNum = Integer.parseInt(pageNum);
            showingAll = null;
            return REDRAW;
        }
        if (actionContext.getParameter(Table.PARAM_SHOW_ALL) != null) {
            showingAll = actionContext.getParameter(Table.PARAM_SHOW_ALL);
            return REDRAW;
        }
        String reverse = actionContext.getParameter(Table.PARAM_SORT_REVERSE);
        if (reverse != null && col != UNSET) {
            sortColumn = col;
            sortReverse = reverse;
            return REDRAW;
        }
        if (row == UNSET || tableData == null || tableData.getBody() == null || row >= tableData.getBody().length) {
            return null;
        }
        selectedRow = tableData.getBody()[row].getRowNum();
        Map<String, Object> contextValues = tableData.getContextValues();
        if (contextValues != null) {
            for (Map.Entry<String, Object> entry : contextValues.entrySet()) {
                addToContext(actionContext.getContext(), entry.getKey(), entry.getValue(), selectedRow);
            }
        }
        return getReaction(CELL_SELECTION_ACTION);
    }

    /** The select-all box is checked when the multiple selection holds every row. */
    public boolean isSelectAllChecked() {
        TableData.BodyRow[] body = tableData == null ? null : tableData.getBody();
        return body != null && body.length > 0 && getSelectedRowsIndexesFromModel(null).length == body.length;
    }

    /**
     * The model row number of the selected row; with the auto-select policy and no choice made
     * yet, the first row shown.
     */
    public int getSelectedRowIndexInModel(ComponentContext componentContext) {
        if (selectedRow == NO_ROW && table instanceof ArrayTable && ((ArrayTable) table).isAutoSelectPolicy()
                && tableData != null && tableData.getBody() != null && tableData.getBody().length > 0) {
            return tableData.getBody()[0].getRowNum();
        }
        return selectedRow;
    }

    /** The positions in the body of the rows whose row object the multiple selection holds. */
    public int[] getSelectedRowsIndexesFromModel(ComponentContext componentContext) {
        List<?> selection = tableData == null ? null : tableData.getMultipleSelectionRows();
        TableData.BodyRow[] body = tableData == null ? null : tableData.getBody();
        if (selection == null || body == null || !(tableData.getRows() instanceof List)) {
            return new int[0];
        }
        List<?> rows = (List<?>) tableData.getRows();
        List<Integer> indexes = new ArrayList<Integer>();
        for (int i = 0; i < body.length; i++) {
            int rowNum = body[i].getRowNum();
            if (rowNum < rows.size() && selection.contains(rows.get(rowNum))) {
                indexes.add(i);
            }
        }
        int[] result = new int[indexes.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = indexes.get(i);
        }
        return result;
    }
}

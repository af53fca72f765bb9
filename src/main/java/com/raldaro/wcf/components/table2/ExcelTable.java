package com.raldaro.wcf.components.table2;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ExcelContext;
import com.raldaro.wcf.core.component.OutputType;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.portal.components.table.TableColumn;
import com.raldaro.wcf.portal.components.table.TableModelException;
import com.raldaro.wcf.portal.components.table.largedata.LargeDataTableState;
import com.raldaro.wcf.portal.excel.BaseExcelDelegate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The Excel export of a configured row table: a header row, then one row for each table row in
 * the order shown, holding the export value of each column visible in Excel exports.
 */
public class ExcelTable extends BaseExcelDelegate<RowTableViewComponent> {

    public ExcelTable(RowTableViewComponent viewComponent) {
        super(viewComponent);
    }

    @Override
    protected void renderComponent(@NotNull ExcelContext excelContext) throws IOException {
        try {
            viewComponent.refreshModel(excelContext, false);
        } catch (TableModelException e) {
            outputErrorRenderer(excelContext, e, false);
            return;
        }
        LargeDataTableState tableState = viewComponent.getTableState();
        List<Integer> columns = new ArrayList<Integer>();
        List<TableColumn> tableColumns = tableState.getColumns();
        for (int col = 0; col < tableColumns.size(); col++) {
            if (tableColumns.get(col).isVisible(OutputType.excel, excelContext)) {
                columns.add(col);
            }
        }

        renderHeaderCellForFirstColumn(excelContext, true);
        TableViewComponentModel model = viewComponent.getOriginalModel();
        for (int col : columns) {
            Object element = model.getColumnElement(tableColumns.get(col).getId());
            DataPoint header = element == null ? null : model.getHeader(excelContext, element);
            excelContext.addCell(header == null || header.isNull() ? "" : header.getRenderedText(excelContext));
        }
        excelContext.endRow();

        int rowCount = tableState.getModel().getRowCount(excelContext);
        for (int row = 0; row < rowCount; row++) {
            renderBodyCellForFirstColumn(excelContext, row);
            for (int col : columns) {
                addCell(excelContext, getExportValue(excelContext, row, col));
            }
            excelContext.endRow();
        }
    }

    private static void addCell(@NotNull ExcelContext excelContext, DataPoint dataPoint) {
        Object value = dataPoint == null || dataPoint.getException() != null ? null : dataPoint.getValue(excelContext);
        if (value instanceof Number) {
            excelContext.addCell(((Number) value).doubleValue());
        } else if (value instanceof Date) {
            excelContext.addCell((Date) value);
        } else {
            excelContext.addCell(value == null ? "" : dataPoint.getRenderedText(excelContext));
        }
    }

    /** Writes a leading header cell; tables without a leading column write none. */
    protected void renderHeaderCellForFirstColumn(@NotNull ExcelContext excelContext, boolean lastLevel) {
    }

    /** Writes a leading cell of a row; tables without a leading column write none. */
    protected void renderBodyCellForFirstColumn(@NotNull ExcelContext excelContext, int row) {
    }

    /** The export value of a cell, the row counted in the order shown. */
    @NotNull
    protected DataPoint getExportValue(@NotNull ComponentContext componentContext, int row, int column) {
        LargeDataTableState tableState = viewComponent.getTableState();
        int modelRow = tableState.getUnsortedRow(row);
        return ((TreeConfigTableModel) viewComponent.getOriginalModel()).getExportValueAt(componentContext, modelRow, column);
    }
}

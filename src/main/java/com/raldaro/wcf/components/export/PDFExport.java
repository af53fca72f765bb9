/*
 * Draws the export view's table into the current PDF frame. The model is refreshed first so that
 * its rows match this context. The configured column count sizes both the header and each row, and
 * each cell's data point renders itself into its own cell frame before the finished table is
 * passed to the context.
 */
package com.raldaro.wcf.components.export;

import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.jclass.sreport.EndOfFrameException;
import com.raldaro.wcf.jclass.sreport.JCPageTable;
import com.raldaro.wcf.jclass.sreport.JCUnit;
import com.raldaro.wcf.portal.components.table.TableModelException;
import com.raldaro.wcf.portal.pdf.BasePDFDelegate;
import com.raldaro.wcf.portal.pdf.ChildPDFComponent;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * PDF output of the export view, as in a report saved from the export wizard: a table with a header of the column ids and
 * a row for each exported row, its cells the column values over that row.
 */
public class PDFExport extends BasePDFDelegate<ExportViewComponent> {

    public PDFExport(@NotNull ExportViewComponent viewComponent, @NotNull ChildPDFComponent container) {
        super(viewComponent, container);
    }

    @Override
    public void renderComponent(@NotNull RenderPDFContext pdfContext) throws IOException, EndOfFrameException {
        ExportTableModel model = viewComponent.tableModel;
        // When the rows expression fails, an error is drawn in place of the table and nothing else
        // is rendered.
        try {
            model.refresh(pdfContext);
        } catch (TableModelException e) {
            outputErrorRenderer(pdfContext, e, false);
            return;
        }
        int columns = viewComponent.getConfiguration().getList("columns").size();
        // The frame's width is cloned before it is divided, so the frame keeps its own measure.
        // The max with 1 avoids dividing by zero when no columns are configured; with 4 columns,
        // each one gets a quarter of the width.
        JCUnit.Measure width = (JCUnit.Measure) pdfContext.getPDFCurrentFrame().getColumnWidth().clone();
        width.divide(Math.max(columns, 1));
        JCPageTable table = new JCPageTable(pdfContext.getPDFOut(), columns, width);
        for (int column = 0; column < columns; column++) {
            table.createHeaders().printToCell(0, column, model.getColumnId(pdfContext, column));
        }
        for (int row = 0; row < model.getRowCount(pdfContext); row++) {
            // getValueAt gives the column's data point, evaluated with this row as currentRow.
            for (int column = 0; column < columns; column++) {
                ((DataPoint) model.getValueAt(pdfContext, row, column)).renderPDF(pdfContext.create(table.getCellFrame(row, column)));
            }
        }
        pdfContext.renderTable(table);
    }
}

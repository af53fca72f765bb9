/*
 * Lays out tree table rows as a PDF page table and indents the first column by node depth.
 * renderRowsPDF builds the column styles and then renders each model row at the same table row
 * index. renderCellPDF reads those styles, so the styles must exist before any cell renders.
 * Column maximums come from the original tree model rather than the current one.
 */
package com.raldaro.wcf.components.table2.treetable;

import com.raldaro.wcf.components.table2.PDFTableSupport;
import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.jclass.sreport.JCFrame;
import com.raldaro.wcf.jclass.sreport.JCPageTable;
import com.raldaro.wcf.jclass.sreport.JCTableStyle;
import com.raldaro.wcf.jclass.sreport.JCTextStyle;
import com.raldaro.wcf.jclass.sreport.JCUnit;
import com.raldaro.wcf.portal.components.table.TableRenderConfigException;
import com.raldaro.wcf.portal.components.table.TableState;
import com.raldaro.wcf.portal.components.table.treetable.TreeTableState;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class PDFTreeTableSupport extends PDFTableSupport {

    public PDFTreeTableSupport(@NotNull TableState tableState) {
        super(tableState);
    }

    @Override
    @NotNull
    protected JCTableStyle generateTableStyle(@NotNull RenderPDFContext pdfContext) {
        // Returns a clone of STYLE_0, not the shared constant itself.
        return (JCTableStyle) JCTableStyle.STYLE_0.clone();
    }

    @Override
    protected void renderRowsPDF(
            @NotNull RenderPDFContext pdfContext,
            @NotNull JCPageTable pageTable
    ) throws IOException {
        createColumnStyles(pdfContext, pageTable);
        // A count of zero or less renders the empty-row placeholder instead of data rows.
        final int row_count = tableState.getModel().getRowCount(pdfContext);

        if (row_count > 0) {
            for (int row = 0; row < row_count; ++row) {
                renderRowPDF(pdfContext, pageTable, row, row);
            }
        } else {
            renderEmptyRowPDF(pdfContext, pageTable);
        }
    }

    @Override
    protected void renderCellPDF(
            @NotNull RenderPDFContext pdfContext,
            @NotNull JCPageTable pageTable,
            int modelRow,
            int tableRow,
            int modelCol,
            int tableCol
    ) throws IOException {

        final JCFrame cell_frame = pageTable.getCellFrame(tableRow, tableCol);

        final RenderPDFContext cell_context = pdfContext.create(cell_frame);

        final JCTextStyle style = columnStyles.get(tableCol);
        cell_context.setPDFTextStyle(style);

        //If its the level column, adjust the indent level
        final VCTreeTableState treeTableState = (VCTreeTableState) tableState;

        // The indent depends on the table column, not the model column: only the first column
        // shown gets indented.
        if (tableCol == 0) {
            final int level = treeTableState.getTreeTableModel().getLevel(
                    treeTableState.getTreeState().getNodeFromRow(
                            modelRow, pdfContext
                    ));

            final JCUnit.Margins margins = cell_frame.getMargins();
            // The indent is level times the style's point size; for example, level 2 in a 10-point
            // style gives a 20-point left margin.
            margins.setLeft(
                    new JCUnit.Measure(
                            JCUnit.POINTS, level * style.getPointSize()
                    )
            );

            // If the frame rejects the margins, the method returns before any data is fetched and
            // the cell stays blank.
            try {
                cell_frame.setMargins(margins);
            } catch (IllegalArgumentException iae) {
                //Column too small: skip the cell instead of failing the table
                return;
            }
        }

        // The cell data is made ready before getValueAt reads it.
        this.tableState.makeSureCellDataReady(cell_context, modelRow, modelCol);
        final DataPoint dataPoint =
                (DataPoint) treeTableState.getModel().getValueAt(
                        cell_context, modelRow, modelCol);

        cellRenderPDF(
                dataPoint, cell_context, modelCol, treeTableState.isCellNowrap(
                modelCol, pdfContext));
    }

    @Override
    protected double getColumnMax(@NotNull RenderPDFContext pdfContext, int column) throws TableRenderConfigException {
        TreeTableState treeTableState = (TreeTableState) tableState;
        TreeConfigTreeTableModel treeConfigTreeTableModel =
                (TreeConfigTreeTableModel) treeTableState.getOriginalTreeTableModel();
        // The maximum is computed by the original tree model, keyed by column, for this PDF
        // context.
        return treeConfigTreeTableModel.getColumnMax(column, pdfContext);
    }

    @Override
    protected double getColumnMaxTotal(@NotNull RenderPDFContext pdfContext, int column) throws TableRenderConfigException {
        TreeTableState treeTableState = (TreeTableState) tableState;
        TreeConfigTreeTableModel treeConfigTreeTableModel =
                (TreeConfigTreeTableModel) treeTableState.getOriginalTreeTableModel();
        return treeConfigTreeTableModel.getColumnMaxTotal(column, pdfContext);
    }

}

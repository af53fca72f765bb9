package com.raldaro.wcf.components.table2;

import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.jclass.sreport.EndOfFrameException;
import com.raldaro.wcf.portal.components.table.TableModelException;
import com.raldaro.wcf.portal.pdf.BasePDFDelegate;
import com.raldaro.wcf.portal.pdf.ChildPDFComponent;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * PDF rendering of a configured row table: the model is refreshed, then PDFTableSupport draws the
 * headers and the rows in the order shown.
 */
public class PDFTable extends BasePDFDelegate<RowTableViewComponent> {

    protected PDFTableSupport pdfTable;

    public PDFTable(@NotNull RowTableViewComponent viewComponent, @NotNull ChildPDFComponent container) {
        super(viewComponent, container);
        init();
    }

    /** Creates the support that draws the table. */
    protected void init() {
        pdfTable = new PDFTableSupport(viewComponent.getTableState());
        pdfTable.setBarRendererPolicy(viewComponent.getBarRendererPolicy());
    }

    @Override
    protected void renderComponent(@NotNull RenderPDFContext pdfContext) throws IOException, EndOfFrameException {
        synchronized (viewComponent.getTableState()) {
            try {
                viewComponent.refreshModel(pdfContext, false);
            } catch (TableModelException e) {
                outputErrorRenderer(pdfContext, e, false);
                return;
            }
            pdfTable.renderTable(pdfContext);
        }
    }
}

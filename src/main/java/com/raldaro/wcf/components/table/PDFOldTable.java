/*
 * Renders a table component into a PDF context. As in the Ajax path, the configured table is
 * fetched and its data is loaded, and a load error is logged and handled like a missing table.
 * Three outcomes follow: a localized render-failure error, a localized no-data error when loading
 * succeeded but left no data, or the table printed after its render units are reset.
 */
package com.raldaro.wcf.components.table;

import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.jclass.sreport.EndOfFrameException;
import com.raldaro.wcf.portal.pdf.BasePDFDelegate;
import com.raldaro.wcf.portal.pdf.ChildPDFComponent;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class PDFOldTable extends BasePDFDelegate<TableComponent> {
    /**
     * Logger for this class.
     */
    private static final Log LOG = LogFactory.getLog(PDFOldTable.class);

    /**
     * Constructor
     * 
     * @param viewComponent The {@link TableComponent} this delegate wrapping.
     * @param container The {@link ChildPDFComponent} that acting as the container.
     */
    public PDFOldTable(@NotNull TableComponent viewComponent, @NotNull ChildPDFComponent container) {
        super(viewComponent, container);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void renderComponent(@NotNull RenderPDFContext pdfContext) throws IOException, EndOfFrameException {
        Table table = viewComponent.getConfiguredTable();

        // The I18n object is fetched here because both error branches need it.
        I18n i18n = viewComponent.getI18n();

        if (table != null) {
            try {
                table.checkTableDataLoaded(pdfContext);
            } catch (RuntimeValueException e) {
                LOG.error("Can't load table", e);
                // From this point the failure takes the same path as an unconfigured table.
                table = null;
            }
        }

        if (table == null) {
            pdfContext.renderError(i18n.getString(pdfContext.getLocale(), "table.renderFail"));
        } else if (table.tableData == null) {
            pdfContext.renderError(i18n.getString(pdfContext.getLocale(), "table.noData"));
        } else {
            // Render units are cleared before printing, just as the HTML render path clears them
            // before rendering.
            table.setRenderUnits(null);
            table.printDataTablePDF(pdfContext);
        }
    }
}

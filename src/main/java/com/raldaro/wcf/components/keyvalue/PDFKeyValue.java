/*
 * Renders a key-value view into a PDF as a two-column table, one row per item across all groups in
 * order; group boundaries and states are not drawn. It reloads the view's configuration first so
 * the groups match the current context, then fills each cell frame from the item's data points and
 * hands the finished table to the context.
 */
package com.raldaro.wcf.components.keyvalue;

import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.jclass.sreport.EndOfFrameException;
import com.raldaro.wcf.jclass.sreport.JCPageTable;
import com.raldaro.wcf.jclass.sreport.JCTableStyle;
import com.raldaro.wcf.jclass.sreport.JCUnit;
import com.raldaro.wcf.portal.pdf.BasePDFDelegate;
import com.raldaro.wcf.portal.pdf.ChildPDFComponent;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * PDF renderer for the key-value view: a table with a row for each item of its groups, the
 * item's label (a third of the width) and its value.
 */
public class PDFKeyValue extends BasePDFDelegate<KeyValueComponent> {

    public PDFKeyValue(@NotNull KeyValueComponent viewComponent, @NotNull ChildPDFComponent container) {
        super(viewComponent, container);
    }

    @Override
    public void renderComponent(@NotNull RenderPDFContext pdfContext) throws IOException, EndOfFrameException {
        viewComponent.loadConfig(pdfContext);
        // Cloned because divide and multiply change the measure in place; without the clone the
        // frame's own column width would be altered.
        JCUnit.Measure width = (JCUnit.Measure) pdfContext.getPDFCurrentFrame().getColumnWidth().clone();
        width.divide(3.0D);
        // The first column gets a copy of the third and the second reuses the third, which is then
        // doubled: a 300pt column gives widths of 100pt and 200pt.
        JCUnit.Measure[] col_widths = new JCUnit.Measure[]{(JCUnit.Measure) width.clone(), width};
        col_widths[1].multiply(2.0D);
        JCPageTable table = new JCPageTable(pdfContext.getPDFOut(), col_widths, JCTableStyle.STYLE_0);
        int row = 0;
        for (KeyValueGroupConfig group : viewComponent.groups) {
            for (KeyValueItemConfig item : group.items) {
                ConfigDataObject itemConfig = item.getConfig();
                // The label is optional; without it the row's first cell stays empty, while the
                // value is always rendered and the row counter still advances.
                if (itemConfig.isSet("label")) {
                    PropertyAccessor.getDataPoint(pdfContext, itemConfig, "label").renderPDF(pdfContext.create(table.getCellFrame(row, 0)));
                }
                PropertyAccessor.getDataPoint(pdfContext, itemConfig, "value").renderPDF(pdfContext.create(table.getCellFrame(row, 1)));
                row++;
            }
        }
        pdfContext.renderTable(table);
    }
}

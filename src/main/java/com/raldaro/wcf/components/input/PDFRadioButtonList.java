/*
 * Renders a single-selection component as a label plus the text of its current item, not its whole
 * list of items. Output goes to a child context built from the themed "pdf-text" style and the
 * current draw style, rather than by swapping the style on the caller's context. The "layout"
 * setting decides whether the label sits above the value or beside it.
 */
package com.raldaro.wcf.components.input;

import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.renderer.RendererManager;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.jclass.sreport.EndOfFrameException;
import com.raldaro.wcf.jclass.sreport.JCDrawStyle;
import com.raldaro.wcf.jclass.sreport.JCTextStyle;
import com.raldaro.wcf.portal.pdf.BasePDFDelegate;
import com.raldaro.wcf.portal.pdf.ChildPDFComponent;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class PDFRadioButtonList extends BasePDFDelegate<SingleSelectionComponent> {
    private static final Log LOG = LogFactory.getLog(PDFRadioButtonList.class);

    public PDFRadioButtonList(@NotNull SingleSelectionComponent viewComponent, @NotNull ChildPDFComponent container) {
        super(viewComponent, container);
    }

    @Override
    public void renderComponent(@NotNull RenderPDFContext pdfContext) throws IOException, EndOfFrameException {

        ConfigDataObject config = viewComponent.getConfiguration();

        // With no configuration there is no label or layout to read, so nothing is drawn at all.
        if (config == null) {
            return;
        }

        String layoutDirection = config.getEnumValue("layout");

        Object label = config.get("label");
        String itemName = viewComponent.getValueAsText(pdfContext, config);

        // The theme style is derived from the caller's current text style, and create then gives a
        // context that writes with it.
        JCTextStyle style = pdfContext.getPublicThemeStyle(pdfContext.getPDFTextStyle(), "pdf-text");
        JCDrawStyle draw_style = pdfContext.getPDFDrawStyle();
        RenderPDFContext child = pdfContext.create(style, draw_style);

        if (label != null) {
            if (label instanceof RuntimeValue) {
                DataPoint dp = ((RuntimeValue) label).getDataPoint(child);
                dp.renderPDF(child);
            } else {
                DataRenderer renderer = RendererManager.getRenderer(label, child);
                renderer.renderPDF(child, label);
            }

            // Only the exact value "vertical" puts the label on its own line; any other layout,
            // including a missing one, separates label and value with two spaces.
            if ("vertical".equals(layoutDirection)) {
                child.getPDFCurrentFrame().newLine(style);
            } else {
                child.renderText("  ");
            }
        }

        // A null item logs a warning and ends no line, so a horizontal label stays on the open
        // line.
        if (itemName != null) {
            child.renderText(itemName);
            child.getPDFCurrentFrame().newLine(style);
        } else {
            LOG.warn("unable to determine text to display for current item.");
        }
    }
}

/*
 * Renders a single-selection component as an optional label followed by the text of its current
 * item, on one PDF line. The item text is resolved first. The themed "pdf-text" style is then put
 * on the shared context, and the label and value are written in that style.
 */
package com.raldaro.wcf.components.input;

import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.renderer.RendererManager;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.jclass.sreport.EndOfFrameException;
import com.raldaro.wcf.jclass.sreport.JCTextStyle;
import com.raldaro.wcf.portal.pdf.BasePDFDelegate;
import com.raldaro.wcf.portal.pdf.ChildPDFComponent;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class PDFDropDown extends BasePDFDelegate<SingleSelectionComponent> {
    private static final Log LOG = LogFactory.getLog(PDFDropDown.class);

    public PDFDropDown(@NotNull SingleSelectionComponent wcfComponent, @NotNull ChildPDFComponent container) {
        super(wcfComponent, container);
    }

    @Override
    public void renderComponent(@NotNull RenderPDFContext pdfContext) throws IOException, EndOfFrameException {
        ConfigDataObject config = viewComponent.getConfiguration();

        // The value text is resolved before the style changes, so resolving it never sees the
        // themed style.
        String itemName = viewComponent.getValueAsText(pdfContext, config);

        // The themed "pdf-text" style is set on the shared context while this component renders;
        // the previous style is restored afterwards.
        JCTextStyle previousStyle = pdfContext.getPDFTextStyle();
        JCTextStyle style = pdfContext.getPublicThemeStyle(previousStyle, "pdf-text");
        pdfContext.setPDFTextStyle(style);
        // The finally block puts the previous style back even when the label renderer or the frame
        // throws IOException or EndOfFrameException, so a failure cannot leave the themed style on
        // the context for later components.
        try {
            Object label = config.get("label");
            if (label != null) {
                // A RuntimeValue label is turned into a DataPoint for this context and renders
                // itself; any other label object is passed to a renderer chosen by RendererManager
                // for that value.
                if (label instanceof RuntimeValue) {
                    DataPoint dp = ((RuntimeValue) label).getDataPoint(pdfContext);
                    dp.renderPDF(pdfContext);
                } else {
                    DataRenderer renderer = RendererManager.getRenderer(label, pdfContext);
                    renderer.renderPDF(pdfContext, label);
                }
                // The single space keeps the label and the item text apart on the same line.
                pdfContext.renderText(" ");
            }

            if (itemName != null) {
                pdfContext.renderText(itemName);
                // The line break uses the themed style, the same style the item text was written
                // in.
                pdfContext.getPDFCurrentFrame().newLine(style);
            } else {
                // When no item text can be determined, no line break is written, so a rendered
                // label stays on the current line.
                LOG.warn("unable to determine text to display for current item.");
            }
        } finally {
            pdfContext.setPDFTextStyle(previousStyle);
        }
    }
}

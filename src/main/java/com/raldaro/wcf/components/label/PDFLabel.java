package com.raldaro.wcf.components.label;

import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.jclass.sreport.EndOfFrameException;
import com.raldaro.wcf.jclass.sreport.JCFrame;
import com.raldaro.wcf.jclass.sreport.JCTextStyle;
import com.raldaro.wcf.jclass.sreport.JCUnit;
import com.raldaro.wcf.portal.pdf.BasePDFDelegate;
import com.raldaro.wcf.portal.pdf.ChildPDFComponent;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * PDF renderer for the label and the text block (wcf.label, wcf.report-text): the label's text
 * ("label"), or the text block's ("text") in the theme style its "style" names, on lines of its own.
 */
public class PDFLabel extends BasePDFDelegate<Label> {

    public PDFLabel(@NotNull Label viewComponent, @NotNull ChildPDFComponent container) {
        super(viewComponent, container);
    }

    @Override
    public void renderComponent(@NotNull RenderPDFContext pdfContext) throws IOException, EndOfFrameException {
        ConfigDataObject config = viewComponent.getConfiguration();
        if (config == null) {
            return;
        }
        String property = config.getType().hasProperty("text") ? "text" : "label";
        JCTextStyle base = pdfContext.getPDFTextStyle();
        JCFrame current_frame = pdfContext.getPDFCurrentFrame();
        // Starts on a fresh line when something is already on the current one.
        if (current_frame.getFlowInfo().insertion.getX().getAs(JCUnit.POINTS) > 0.0) {
            current_frame.newLine(base);
        }
        Object style = config.getType().hasProperty("style") ? config.get("style") : null;
        JCTextStyle text_style = style == null ? base : pdfContext.getPublicThemeStyle(base, style.toString());
        pdfContext.setPDFTextStyle(text_style);
        try {
            PropertyAccessor.getDataPoint(pdfContext, config, property).renderPDF(pdfContext);
            current_frame = pdfContext.getPDFCurrentFrame();
            current_frame.newLine(text_style);
            if (!pdfContext.isRenderingFlow()) {
                current_frame.complete();
            }
        } finally {
            pdfContext.setPDFTextStyle(base);
        }
    }
}

/*
 * Prints the date/time component's current value as one line of text in the PDF, using whatever
 * text style the context already holds. The text comes from the component's getValueAsText with
 * the component's configuration.
 */
package com.raldaro.wcf.components.input;

import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.jclass.sreport.EndOfFrameException;
import com.raldaro.wcf.portal.pdf.BasePDFDelegate;
import com.raldaro.wcf.portal.pdf.ChildPDFComponent;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class PDFDateTimeInput extends BasePDFDelegate<DateTimeComponent> {
    private static final Log LOG = LogFactory.getLog(PDFDateTimeInput.class);

    public PDFDateTimeInput(@NotNull DateTimeComponent viewComponent, @NotNull ChildPDFComponent container) {
        super(viewComponent, container);
    }

    @Override
    public void renderComponent(@NotNull RenderPDFContext pdfContext) throws IOException, EndOfFrameException {
        ConfigDataObject config = viewComponent.getConfiguration();

        String value = viewComponent.getValueAsText(pdfContext, config);
        // A null value writes nothing, not even a line break, and only logs a warning, so the next
        // component continues on the same line.
        if (value != null) {
            pdfContext.renderText(value);
            pdfContext.getPDFCurrentFrame().newLine(pdfContext.getPDFTextStyle());
        } else {
            LOG.warn("unable to determine text to display for the date.");
        }
    }
}

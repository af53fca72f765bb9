package com.raldaro.wcf.components.pagetitle;

import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.renderers.IconRenderer;
import com.raldaro.wcf.core.theme.CustomURLHandler;
import com.raldaro.wcf.jclass.sreport.EndOfFrameException;
import com.raldaro.wcf.jclass.sreport.JCDrawStyle;
import com.raldaro.wcf.jclass.sreport.JCFlowInfo;
import com.raldaro.wcf.jclass.sreport.JCFrame;
import com.raldaro.wcf.jclass.sreport.JCTextStyle;
import com.raldaro.wcf.jclass.sreport.JCUnit;
import com.raldaro.wcf.portal.pdf.BasePDFDelegate;
import com.raldaro.wcf.portal.pdf.ChildPDFComponent;
import com.raldaro.wcf.portal.viewcomponents.AtomicViewComponent;

import java.awt.Image;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * PDF renderer for the page title: starts on a fresh line, draws the icon and heading text, then
 * underlines from the text start to the column's right edge.
 */
public class PDFPageTitle extends BasePDFDelegate<AtomicViewComponent> {
    private static final Log LOG = LogFactory.getLog(PDFPageTitle.class);

    public PDFPageTitle(@NotNull AtomicViewComponent viewComponent, @NotNull ChildPDFComponent container) {
        super(viewComponent, container);
    }

    @Override
    public void renderComponent(@NotNull RenderPDFContext pdfContext) throws IOException, EndOfFrameException {
        // Render the title using PDF constructs.
        ConfigDataObject config = viewComponent.getConfiguration();

        // Get our style info.
        JCTextStyle base = pdfContext.getPDFTextStyle();

// FIXME: apply a border?

        // Start a new line if needed.
        JCFrame current_frame = pdfContext.getPDFCurrentFrame();
        JCFlowInfo flow = current_frame.getFlowInfo();
        JCUnit.Point insertion = flow.insertion;
        // Breaks the line only when something is already on it; at x = 0 the title starts where it
        // is.
        if (insertion.getX().getAs(JCUnit.POINTS) > 0.0) {
            current_frame.newLine(pdfContext.getPDFTextStyle());
        }

        // Set our text style to the header 1 style.
        JCTextStyle style = pdfContext.getPublicThemeStyle(base, "heading1");

        // Set the text alignment.
// FIXME: this isn't the way to do this, need to fix the underlining.
        style.setAlignment(2);

        // Set the icon's embed alignment, remembering the current one.
        int current_alignment = pdfContext.getPDFEmbedAlignment();
        // The previous embed alignment is saved just above and restored at the end together with
        // the base text style, so following content gets the caller's settings back.
        pdfContext.setPDFEmbedAlignment(7);
        try {

        // Use the style we just created.
        pdfContext.setPDFTextStyle(style);

        // Draw the icon.
// FIXME: text vs icon from theme file (ala ExtJS)!
        drawImagePDF(pdfContext, config, "icon");

        // Get the text we're going to render.
        DataPoint text = PropertyAccessor.getDataPoint(pdfContext, config, "text");

        // Reset the style, as it may have been changed by an imbedded image
        pdfContext.setPDFTextStyle(style);

        // Get the starting x and render the text.
        current_frame = pdfContext.getPDFCurrentFrame();
        // The frame is read again after the icon is drawn, so left is the x where the text begins
        // (after any icon) and becomes the start of the underline.
        double left = current_frame.getFlowInfo().insertion.getX().getAs(JCUnit.POINTS);
        text.renderPDF(pdfContext);

        // Force a new line with the current style, this will be the bottom of the underline.
        current_frame.newLine(style);

        // Draw the line.
        drawUnderline(pdfContext, left);

        // Finish off the frame when we are not rendering into a flow.
        if (!pdfContext.isRenderingFlow()) {
            // Inside a flow the frame is left open for the content that follows.
            current_frame.complete();
        }

        } finally {
        // Reset the style.
        pdfContext.setPDFTextStyle(base);
        pdfContext.setPDFEmbedAlignment(current_alignment);
        }
    }

    /**
     * Draws the icon. A runtime value whose renderer is an IconRenderer is rendered directly;
     * anything else is resolved to an image URL and embedded. A failure to resolve or load is
     * logged and nothing is drawn.
     */
    protected void drawImagePDF(@NotNull RenderPDFContext pdfContext, @NotNull ConfigDataObject config,
            @NotNull String propertyName) throws IOException, EndOfFrameException {
        Object value = config.get(propertyName);
        // No property configured: nothing is drawn.
        if (value == null) return;
        if (value instanceof RuntimeValue) {
            DataPoint image = PropertyAccessor.getDataPoint(pdfContext, config, propertyName);
            DataRenderer renderer = image.getRenderer(pdfContext);
            if (renderer instanceof IconRenderer) {
                image.renderPDF(pdfContext);
                return;
            }
        }
        String image_url = null;
        try {
            image_url = PropertyAccessor.getImageUrl(pdfContext, config, propertyName);
        } catch (RuntimeValueException rve) {
            LOG.error("Error getting image property value \"" + propertyName + "\".", rve);
        }
        Image img = null;
        if (image_url != null) {
            try {
                img = CustomURLHandler.loadImageUrl(pdfContext, image_url);
            } catch (IOException ioe) {
                LOG.error("Error loading image from \"" + image_url + "\".", ioe);
            }
        }
        if (img != null) {
            pdfContext.renderEmbedImage(img);
        }
    }

    /**
     * Draws a horizontal line at the current insertion y, which after the newLine in
     * renderComponent is the bottom of the title line. The style comes from the theme's pageTitle
     * entry.
     */
    protected void drawUnderline(@NotNull RenderPDFContext pdfContext, double left) {
        // Must draw the line under the text after text has been inserted
        // Get drawing details
        JCFrame frame = pdfContext.getPDFCurrentFrame();
        JCFlowInfo info = frame.getFlowInfo();
        // Used as the end x coordinate of the line, not as a length.
        double width = info.rightOfColumn.getAs(JCUnit.POINTS);
        double baseline = info.insertion.getY().getAs(JCUnit.POINTS);
        JCUnit.Point p1 = new JCUnit.Point(JCUnit.POINTS, left, baseline);
        JCUnit.Point p2 = new JCUnit.Point(JCUnit.POINTS, width, baseline);

        // Now draw the line
        JCDrawStyle style = pdfContext.getPDFDrawStyle();
        JCDrawStyle line_style = pdfContext.getThemeDrawStyle(style, "pageTitle", "wcf.page-title");
        frame.drawLine(line_style, p1, p2);
    }
}

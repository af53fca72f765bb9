/*
 * Renders a page decoration into a PDF as up to three text sections (left, centre, right) and up
 * to two images, each in its own child frame named from the component guid plus a position. The
 * render method works in a fixed order: left image, then left text using the image width as a
 * margin, then centre text, then right image and right text, and it completes each text frame
 * after it is filled. Child frames are looked up by name in the parent frame and only created when
 * absent, so a later call reuses them. adjustBaselines then measures how far each text frame
 * flowed and, for bottom alignment, moves shorter frames down. Because the parent does not see the
 * child frames' flow, the render method advances the parent's insertion point by the resulting
 * content height itself.
 */
package com.raldaro.wcf.components.pagedecoration;

import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.sizing.ComponentSizing;
import com.raldaro.wcf.core.renderers.IconRenderer;
import com.raldaro.wcf.core.theme.CustomURLHandler;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.jclass.sreport.EndOfFrameException;
import com.raldaro.wcf.jclass.sreport.JCFrame;
import com.raldaro.wcf.jclass.sreport.JCTextStyle;
import com.raldaro.wcf.jclass.sreport.JCUnit;
import com.raldaro.wcf.portal.pdf.BasePDFDelegate;
import com.raldaro.wcf.portal.pdf.ChildPDFComponent;
import com.raldaro.wcf.portal.pdf.PDFRenderUtils;
import com.raldaro.wcf.portal.pdf.PaperUnit;

import java.awt.Image;
import java.io.IOException;
import java.util.Locale;
import java.util.NoSuchElementException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

import static com.raldaro.wcf.components.pagedecoration.PageDecoration.PROPERTY_AUTO_SIZE;
import static com.raldaro.wcf.components.pagedecoration.PageDecoration.PROPERTY_CENTRE;
import static com.raldaro.wcf.components.pagedecoration.PageDecoration.PROPERTY_HEIGHT;
import static com.raldaro.wcf.components.pagedecoration.PageDecoration.PROPERTY_LEFT;
import static com.raldaro.wcf.components.pagedecoration.PageDecoration.PROPERTY_LEFT_IMAGE;
import static com.raldaro.wcf.components.pagedecoration.PageDecoration.PROPERTY_LEFT_IMAGE_SIZE;
import static com.raldaro.wcf.components.pagedecoration.PageDecoration.PROPERTY_RIGHT;
import static com.raldaro.wcf.components.pagedecoration.PageDecoration.PROPERTY_RIGHT_IMAGE;
import static com.raldaro.wcf.components.pagedecoration.PageDecoration.PROPERTY_RIGHT_IMAGE_SIZE;
import static com.raldaro.wcf.components.pagedecoration.PageDecoration.PROPERTY_UNITS;
import static com.raldaro.wcf.components.pagedecoration.PageDecoration.PROPERTY_WIDTH;

/**
 * PDF delegate for a PageDecoration; all helpers are static and work only through the render
 * context and the component passed in.
 */
public class PDFPageDecoration extends BasePDFDelegate<PageDecoration>
{

    private static final Log LOG = LogFactory.getLog(PDFPageDecoration.class);

    public PDFPageDecoration(@NotNull final PageDecoration viewComponent, @NotNull final ChildPDFComponent container)
    {
        super(viewComponent, container);
    }

    /**
     * A RuntimeValueException from any section stops the remaining sections and is reported as one
     * localized error line, but the parent insertion point is still advanced afterwards.
     */
    @Override
    public void renderComponent(@NotNull final RenderPDFContext pdfContext) throws IOException, EndOfFrameException
    {
        Locale locale = pdfContext.getLocale();
        I18n i18n = viewComponent.getI18n();

        ConfigDataObject config = viewComponent.getConfiguration();

        ComponentSizing sizing = (ComponentSizing) config.get("sizing");
        assert sizing != null : "The value of sizing should not be null";

        // Used in points below, both as the height limit for auto-sized images and as the minimum
        // height the decoration occupies.
        int viewHeight = viewComponent.getHeight() - 2;
        double content_height = 0.0;
        // Holds the property name being evaluated at each step, so the catch block can name the
        // property that failed; it is updated before each section is rendered.
        String alignment = PROPERTY_LEFT_IMAGE;
        String guid = viewComponent.getGuid();
        try
        {
            // One style object is shared by every section and its alignment is changed before each
            // section.
            JCTextStyle style = pdfContext.getPublicThemeStyle(pdfContext.getPDFTextStyle(), "pdf-text");

            style.setAlignment(2);
            // With no image, or with an icon, this is an empty dimension whose zero width leaves
            // the left text without a margin; a 40-point-wide image gives the left text a 40-point
            // left margin.
            JCUnit.Dimension leftDim = renderImagePDF(pdfContext, viewComponent, PROPERTY_LEFT_IMAGE, PROPERTY_LEFT_IMAGE_SIZE, "leftImg", style, viewHeight);
            alignment = PROPERTY_LEFT;
            renderAreaPDF(pdfContext, viewComponent, PROPERTY_LEFT, "left", style, leftDim.getWidth().getAs(JCUnit.POINTS));
            // Does nothing when the left property is unset, because no frame was created for it.
            completeChild(pdfContext, "left", guid);

            style.setAlignment(4);
            alignment = PROPERTY_CENTRE;
            // The centre section gets no margin, so it spans the full parent width.
            renderAreaPDF(pdfContext, viewComponent, PROPERTY_CENTRE, "centre", style, 0.0);
            completeChild(pdfContext, "centre", guid);

            style.setAlignment(3);
            alignment = PROPERTY_RIGHT_IMAGE;
            JCUnit.Dimension rightDim = renderImagePDF(pdfContext, viewComponent, PROPERTY_RIGHT_IMAGE, PROPERTY_RIGHT_IMAGE_SIZE, "rightImg", style, viewHeight);
            alignment = PROPERTY_RIGHT;
            renderAreaPDF(pdfContext, viewComponent, PROPERTY_RIGHT, "right", style, rightDim.getWidth().getAs(JCUnit.POINTS));
            completeChild(pdfContext, "right", guid);

            double adjustHeight = 0.0;

            // An image's height counts only as the view height, not its own height, so any pasted
            // image makes the view height the baseline floor.
            if ((leftDim.getHeight().getAs(JCUnit.POINTS) > 0.0) || (rightDim.getHeight().getAs(JCUnit.POINTS) > 0.0))
            {
                adjustHeight = viewHeight;
            }

            // Returns the largest of the floor and the three frames' insertion heights, moving
            // frames when bottom alignment applies.
            content_height = adjustBaselines(pdfContext, guid, adjustHeight);

        }
        catch (RuntimeValueException rve)
        {
            LOG.error("failed to evaluate " + alignment + " property", rve);
            String text = i18n.getString(locale, "pd.fieldEvalFailed", new Object[]{alignment});

            // The error text goes into a fresh child of the parent context, not into any section
            // frame.
            JCTextStyle style = pdfContext.getPublicThemeStyle(pdfContext.getPDFTextStyle(), "errorMessage");
            RenderPDFContext child = pdfContext.create(style, pdfContext.getPDFDrawStyle());
            child.renderText(text);
            child.getPDFCurrentFrame().newLine(style);
        }

        // Keeps the decoration at least viewHeight tall, including after a failure where
        // content_height is still 0: with viewHeight 48 and sections ending at 30, 48 is used.
        content_height = Math.max(content_height, viewHeight);

        /*
         Because our child frames are not cleared, and hence remember where they
         finished, I need to inform our parent (usually a main frame) where we
         finished - incase next component is placed by it (again this is unlike
         html, that just flows). 
         */
        JCFrame parent_frame = pdfContext.getPDFCurrentFrame();
        // The insertion point is changed in place: an insertion Y of 100 with a content height of
        // 48 becomes 148.
        JCUnit.Point insertion_pt = parent_frame.getFlowInfo().insertion;

        JCUnit.Measure insert_y = insertion_pt.getY();
        insert_y.add(new JCUnit.Measure(JCUnit.POINTS, content_height));

        insertion_pt.setY(insert_y);
    }

    /**
     * Finishes the frame named guid-name in the parent's current frame; a NoSuchElementException
     * from the lookup means that section was never rendered, so it is ignored.
     */
    public static void completeChild(@NotNull final RenderPDFContext parent, @NotNull final String name, @NotNull final String guid)
    {
        JCFrame parent_frame = parent.getPDFCurrentFrame();
        String frame_name = guid + "-" + name;

        try
        {
            JCFrame child_frame = parent_frame.stringToFrame(frame_name);
            child_frame.complete();
        }
        catch (NoSuchElementException nsee)
        {
            /*
             Nothing to complete.
             */
        }
    }

    /**
     * renders a single text field onto the PDF.
     *
     * @param pdfContext the render context to render into.
     * @param pageDecoration the component instance being rendered.
     * @param areaProperty the property to obtain.
     * @param position which frame to place it in: left, centre or right.
     * @param style style of text required.
     * @param margin space in points to keep free beside an image, if positive.
     */
    private static void renderAreaPDF(@NotNull final RenderPDFContext pdfContext, @NotNull final PageDecoration pageDecoration, @NotNull final String areaProperty, @NotNull final String position,
                                      @NotNull final JCTextStyle style, double margin) throws IOException, EndOfFrameException, RuntimeValueException
    {

        // An unset property creates no frame and renders nothing.
        ConfigDataObject config = pageDecoration.getConfiguration();
        if (config.isSet(areaProperty))
        {
            RenderPDFContext child = getSubContext(pdfContext, position, pageDecoration.getGuid(), margin);
            child.setPDFTextStyle(style);

            // The data point is resolved against the parent context but rendered into the child
            // frame; if it carries an exception, an error message is written into the child frame
            // instead.
            DataPoint dp = PropertyAccessor.getDataPoint(pdfContext, config, areaProperty);
            if (dp.getException() == null)
            {
                dp.renderPDF(child);
            }
            else
            {
                logError(child, pageDecoration.getI18n(), style, areaProperty);
            }
        }
    }

    /**
     * Returns a context for the frame named guid-name, creating that frame at the parent's current
     * insertion point with the parent's full size if it does not exist yet.
     */
    @NotNull
    private static RenderPDFContext getSubContext(@NotNull final RenderPDFContext parentContext, @NotNull final String name, @NotNull final String guid, double margin)
    {
        JCFrame parent_frame = parentContext.getPDFCurrentFrame();
        String frame_name = guid + "-" + name;

        JCFrame child_frame;
        try
        {
            child_frame = parent_frame.stringToFrame(frame_name);
        }
        catch (NoSuchElementException nsee)
        {
            // Clones so that the new frame's size and location do not share the parent's mutable
            // objects.
            JCUnit.Dimension child_size = (JCUnit.Dimension) parent_frame.getSize().clone();
            JCUnit.Point child_location = (JCUnit.Point) parent_frame.getFlowInfo().insertion.clone();

            child_frame = PDFRenderUtils.createFrame(parent_frame, frame_name, child_location, child_size);
        }

        // A margin of 0 leaves an existing frame's margins as they were; only a positive margin
        // sets one side.
        if (margin > 0.0)
        {
            JCUnit.Margins margins = child_frame.getMargins();
            // Only the "right" section gets a right margin; every other name gets a left margin.
            if (PROPERTY_RIGHT.equals(name))
            {
                margins.setRight(new JCUnit.Measure(JCUnit.POINTS, margin));
            }
            else
            {
                margins.setLeft(new JCUnit.Measure(JCUnit.POINTS, margin));
            }
            child_frame.setMargins(margins);
        }

        return parentContext.create(child_frame);
    }

    /**
     * Logs the failure and writes a localized error line into the given context, switching that
     * context's text style to the error style derived from the given style.
     */
    private static void logError(@NotNull final RenderPDFContext pdfContext, @NotNull final I18n i18n, @NotNull final JCTextStyle style, @NotNull final String propertyName)
    {
        LOG.error(propertyName + " property evaluated to null");

        /* Try to put a message out to PDF */
        String text = i18n.getString(pdfContext.getLocale(), "pd.nullField", new Object[]{propertyName});
        JCTextStyle err = pdfContext.getPublicThemeStyle(style, "errorMessage");
        pdfContext.setPDFTextStyle(err);
        try
        {
            pdfContext.renderText(text);
            pdfContext.getPDFCurrentFrame().newLine(err);
        }
        catch (EndOfFrameException eofe)
        {
            // Running out of space while writing the error is only logged, so error reporting
            // never aborts the decoration.
            LOG.error("Out-of-space error when reporting error.\n\tText was \"" + text + "\"");
        }
    }

    /**
     * renders a single image from a field to PDF.
     *
     * @param pdfContext the render context to render into.
     * @param pageDecoration the component instance being rendered.
     * @param imageProperty the property to obtain.
     * @param imageSizeProperty the image sizing info.
     * @param position which frame to place it in, leftImg or rightImg.
     * @param style style of text required.
     * @param viewHeight height available for the image.
     *
     * @return the size of the pasted image, or an empty dimension if none was pasted.
     */
    private static JCUnit.Dimension renderImagePDF(@NotNull final RenderPDFContext pdfContext, @NotNull final PageDecoration pageDecoration, @NotNull final String imageProperty,
                                                   @NotNull final String imageSizeProperty, @NotNull final String position, @NotNull final JCTextStyle style,
                                                   final int viewHeight) throws EndOfFrameException, RuntimeValueException, IOException
    {
        // An unset image property returns an empty dimension and creates no frame.
        ConfigDataObject config = pageDecoration.getConfiguration();
        if (!config.isSet(imageProperty))
        {
            return (new JCUnit.Dimension());
        }

        // The image frame is created before the value is inspected, so it exists even when only an
        // icon or an error ends up in it.
        RenderPDFContext child = getSubContext(pdfContext, position, pageDecoration.getGuid(), 0.0);

        // find out if we have an icon rather than a URL.
        DataPoint icon = PropertyAccessor.getDataPoint(child, config, imageProperty);
        // An icon is rendered like text into the child frame and reported as an empty dimension,
        // so it sets neither a text margin nor the baseline floor.
        if (icon.getRenderer(pdfContext) instanceof IconRenderer)
        {
            child.setPDFTextStyle(style);
            icon.renderPDF(child);
            return (new JCUnit.Dimension());
        }

        String image_url = PropertyAccessor.getImageUrl(pdfContext, config, imageProperty);
        Image img = null;

        // A null URL or a failed load both leave img null and fall through to the error message
        // below.
        if (image_url != null)
        {
            try
            {
                img = CustomURLHandler.loadImageUrlCompletely(pdfContext, image_url);
            }
            catch (IOException ioe)
            {
                LOG.error("Error loading image from \"" + image_url + "\".", ioe);
            }
        }
        if (img == null)
        {
            logError(child, pageDecoration.getI18n(), style, imageProperty);
            return (new JCUnit.Dimension());
        }

        /* Got the image - render it to the parent frame */
        child.setPDFTextStyle(style);

        // With no size configuration the image is auto-sized; when autoSize is false, imgConfig is
        // therefore non-null.
        ConfigDataObject imgConfig = config.getDataObject(imageSizeProperty);

        boolean autoSize = true;
        if (imgConfig != null)
        {
            autoSize = PropertyAccessor.getBoolean(pdfContext, imgConfig, PROPERTY_AUTO_SIZE);
        }
        // The image's own width and height are used as points unless a size rule below replaces
        // them.
        double w = img.getWidth(null);
        double h = img.getHeight(null);
        JCUnit.Dimension dim = new JCUnit.Dimension(JCUnit.POINTS, w, h);
        if (autoSize)
        {
            dim = getScaledDimension(viewHeight, w, h);
        }
        else
        {
            // Explicit sizes apply only when both width and height are positive, in the configured
            // units or pixels by default; otherwise the image's own size is kept.
            double width = PropertyAccessor.getDouble(pdfContext, imgConfig, PROPERTY_WIDTH);
            double height = PropertyAccessor.getDouble(pdfContext, imgConfig, PROPERTY_HEIGHT);
            PaperUnit unit = (PaperUnit) PropertyAccessor.get(pdfContext, imgConfig, PROPERTY_UNITS);
            if (unit == null)
            {
                unit = PaperUnit.pixels;
            }
            if (width > 0.0 && height > 0.0)
            {
                dim = new JCUnit.Dimension(unit.getUnit(), width, height);
            }
        }

        int vAlign = pdfContext.getPDFEmbedAlignment();
        JCFrame frame = child.getPDFCurrentFrame();
        JCUnit.Dimension frameSize = frame.getSize();
        double frameWidth = frameSize.getWidth().getAs(JCUnit.POINTS);
        double frameHeight = frameSize.getHeight().getAs(JCUnit.POINTS);
        boolean onLeft = "leftImg".equals(position);
        // The left image starts at x 0; the right image is placed flush with the right edge, e.g.
        // frame width 500 and image width 40 give x 460.
        double left = onLeft ? 0.0 : frameWidth - dim.getWidth().getAs(JCUnit.POINTS);
        // alignment 6 places the image at the top of the frame, anything else at the bottom of the view height
        double top = (vAlign == 6) ? 0.0 : Math.min(frameHeight, viewHeight) - dim.getHeight().getAs(JCUnit.POINTS);
        // For non-top alignment, with frame height 600, view height 48 and image height 30, top is
        // min(600, 48) - 30 = 18.
        JCUnit.Point pos = new JCUnit.Point(JCUnit.POINTS, left, top);
        frame.pasteImage(img, dim, pos);

        // The caller uses this width as the text margin and checks this height to decide whether
        // the view height becomes the baseline floor.
        return (dim);
    }


    /**
     * After rendering all three sections, finds the lowest insertion point of
     * the three frames. With bottom alignment the shorter frames are moved down
     * so that all three end on the same baseline.
     *
     * @param pdfContext
     * @param guid
     * @param maxHeight minimum height set by images
     *
     * @return the height of the tallest section, at least maxHeight
     */
    private static double adjustBaselines(@NotNull final RenderPDFContext pdfContext, @NotNull final String guid, double maxHeight)
    {
        // Alignment comes from the render context and is shared with image placement in
        // renderImagePDF.
        int alignment = pdfContext.getPDFEmbedAlignment();

        // 0 means type none and is not set.
        if (alignment == 0)
        {
            alignment = 7;
        }
        // only 6 (top) and 7 (bottom) are supported
        if (alignment != 6 && alignment != 7)
        {
            // An unsupported value only logs a warning; the heights are still measured, but no
            // frame is moved.
            LOG.warn("Unsupported alignment attribute value = \"" + alignment + "\"; ignored.");
        }

        // Each height is the Y of that frame's insertion point, meaning how far its content has
        // flowed from the frame top.
        double left_height = 0.0;
        double centre_height = 0.0;
        double right_height = 0.0;

        JCFrame parent_frame = pdfContext.getPDFCurrentFrame();
        JCFrame left_frame = null;
        JCFrame centre_frame = null;
        JCFrame right_frame = null;

        // A missing frame leaves its height 0 and its reference null, so it is skipped below.
        try
        {
            left_frame = parent_frame.stringToFrame(guid + "-left");
            left_height = left_frame.getFlowInfo().insertion.getY().getAs(JCUnit.POINTS);
            if (left_height > maxHeight)
            {
                maxHeight = left_height;
            }
        }
        catch (NoSuchElementException nsee)
        {
        }

        try
        {
            centre_frame = parent_frame.stringToFrame(guid + "-centre");
            centre_height = centre_frame.getFlowInfo().insertion.getY().getAs(JCUnit.POINTS);
            if (centre_height > maxHeight)
            {
                maxHeight = centre_height;
            }
        }
        catch (NoSuchElementException nsee)
        {
        }

        try
        {
            right_frame = parent_frame.stringToFrame(guid + "-right");
            right_height = right_frame.getFlowInfo().insertion.getY().getAs(JCUnit.POINTS);
            if (right_height > maxHeight)
            {
                maxHeight = right_height;
            }
        }
        catch (NoSuchElementException nsee)
        {
        }

        // Each shorter frame is moved down by the difference: with maxHeight 48 and the left frame
        // ending at 30, the left frame's top moves down 18 points.
        if (alignment == 7)
        {
            if ((left_frame != null) && (left_height < maxHeight))
            {
                double left_top = left_frame.getLocation().getY().getAs(JCUnit.POINTS);
                left_top = left_top + maxHeight - left_height;

                left_frame.getLocation().setY(new JCUnit.Measure(JCUnit.POINTS, left_top));
            }
            if ((centre_frame != null) && (centre_height < maxHeight))
            {
                double centre_top = centre_frame.getLocation().getY().getAs(JCUnit.POINTS);
                centre_top = centre_top + maxHeight - centre_height;

                centre_frame.getLocation().setY(new JCUnit.Measure(JCUnit.POINTS, centre_top));
            }
            if ((right_frame != null) && (right_height < maxHeight))
            {
                double right_top = right_frame.getLocation().getY().getAs(JCUnit.POINTS);
                right_top = right_top + maxHeight - right_height;

                right_frame.getLocation().setY(new JCUnit.Measure(JCUnit.POINTS, right_top));
            }
        }

        // This is the tallest measured section, or the image floor passed in if that is larger.
        return maxHeight;
    }

    /**
     * Scales an image down proportionally so that it is no taller than the
     * view height.
     *
     * @param viewHeight height of the box to fit into
     * @param width
     * @param height
     *
     * @return the scaled dimension in points
     */
    private static JCUnit.Dimension getScaledDimension(final int viewHeight, double width, double height)
    {
        double w = width;
        double h = height;

        // Only scales down and keeps the aspect ratio: 200x100 in a view 50 high becomes 100x50,
        // while images no taller than the view keep their size.
        if (viewHeight < height)
        {
            h = viewHeight;
            w = (h * width) / height;
        }
        return (new JCUnit.Dimension(PaperUnit.points.getUnit(), w, h));
    }
}

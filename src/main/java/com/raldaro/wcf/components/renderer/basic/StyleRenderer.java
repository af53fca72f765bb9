package com.raldaro.wcf.components.renderer.basic;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ErrorRenderer;
import com.raldaro.wcf.core.component.FragmentObjectCache;
import com.raldaro.wcf.core.component.NullRenderer;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.component.UserAgent;
import com.raldaro.wcf.core.component.theme.ThemeObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.renderer.RendererManager;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.renderers.BaseRenderer;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.jclass.sreport.EndOfFrameException;
import com.raldaro.wcf.jclass.sreport.JCUnit;
import com.raldaro.wcf.jclass.util.swing.encode.EncoderException;
import com.raldaro.wcf.jclass.util.swing.encode.PNGEncoder;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Renderer for rendering style boxes.
 *
 */
public class StyleRenderer extends BaseRenderer {
    /**
     * Logger shared by all instances; encoding, frame and evaluation problems are logged here
     * rather than thrown.
     */
    private static final Log LOG = LogFactory.getLog(StyleRenderer.class);

    /**
     * Root config keys: "style" holds the runtime value that yields the ThemeObject, and "label"
     * holds the optional text shown after the box.
     */
    private static final String STYLE_PROPERTY_NAME = "style";
    private static final String LABEL_PROPERTY_NAME = "label";

    // these are configuration properties that are initialized in setPropertiesFromTreeConfigRoot()
    protected ConfigDataObject rootConfig;
    /**
     * Width and height are pixels for HTML and points for PDF. They are also part of the image
     * cache key, so each size gets its own cached image.
     */
    protected int width;
    protected int height;

    /**
     * Set additional properties from the root config.
     *
     * @param componentContext the component context
     * @param myRootConfig the root config
     */
    @Override
    protected void setPropertiesFromTreeConfigRoot(@NotNull ComponentContext componentContext,
            @NotNull ConfigDataObject myRootConfig) {
        // Kept because the style and label runtime values are evaluated again on every render
        // against that render's context, not once here.
        rootConfig = myRootConfig;
        width = myRootConfig.getInt("width");
        height = myRootConfig.getInt("height");
    }

    /**
     * Get the rendered label
     *
     * @param componentContext the context
     * @param inValue the value
     * @param renderConfig the render config
     *
     * @return the label
     */
    @Override
    @NotNull
    protected String getRenderedTextImpl(
            @NotNull ComponentContext componentContext,
            @Nullable Object inValue,
            @Nullable RenderConfig renderConfig) {

        String label = null;
        // A label whose data point is null or carries an exception gives no text, not error text.
        RuntimeValue labelRV = (RuntimeValue) rootConfig.get(LABEL_PROPERTY_NAME);
        if (labelRV != null) {
            DataPoint dp = labelRV.getDataPoint(componentContext);
            if (!dp.isNull() && dp.getException() == null) {
                label = dp.getRenderedText(componentContext);
            }
        }

        // Never returns null, as the @NotNull contract requires; a missing label becomes the empty
        // string.
        return (label != null) ? label : "";
    }

    /**
     * Renders the style.
     *
     * @param renderContext render context
     * @param out where to write the rendered html
     * @param value value to render
     * @param renderConfig render configuration
     * @throws IOException when we cannot write to out
     */
    @Override
    protected void renderHTMLImpl(@NotNull RenderContext renderContext,
            @NotNull Appendable out, @Nullable Object value,
            @Nullable RenderConfig renderConfig) throws IOException {

        // When this returns null, evaluateValue has already written the null or error output, so
        // nothing more is rendered.
        value = evaluateValue(renderContext, out, value);
        if (value == null) {
            return;
        }

        FragmentObjectCache fragmentObjectCache;
        // The box is served as a cached image URL, so without a fragment object cache there is no
        // src to point at and the error renderer is used instead.
        if ( renderConfig == null || (fragmentObjectCache = renderConfig.getFragmentObjectCache()) == null) {
            LOG.error("Error -- no fragment object cache for storing Style Renderer images");
            renderError(renderContext, out, null);
            return;
        }

        // evaluateValue only returns a ThemeObject or null, so this cast holds.
        Color color = ((ThemeObject) value).getColor();
        renderStyleBox(renderContext, out, color, width, height, null, fragmentObjectCache);

        // render the label, if specified
        RuntimeValue labelRV = (RuntimeValue) rootConfig.get(LABEL_PROPERTY_NAME);
        if (labelRV != null) {
            DataPoint dp = labelRV.getDataPoint(renderContext);
            if (!dp.isNull() && dp.getException() == null) {
                // The non-breaking space separates box and label, and is written only when a label
                // will follow.
                out.append("&nbsp;");
                dp.renderHTML(renderContext, out, renderConfig);
            }
        }
    }

    /**
     * Render a stylish box
     *
     * @param context the context
     * @param out the out
     * @param color the color
     * @param width the width
     * @param height the height
     * @param attrs the attributes
     * @param fragmentObjectCache the fragment object cache
     * @throws IOException when we cannot write to out
     */
    public static void renderStyleBox(
            ComponentContext context,
            Appendable out,
            Color color,
            int width,
            int height,
            String[][] attrs,
            FragmentObjectCache fragmentObjectCache) throws IOException {

        // use a simple string to identify the image based on which color was passed in
        StringBuilder cacheSB = new StringBuilder(256);
        // The key identifies the image by RGB and size. For example, pure red at 10x12 gives
        // "color-r255g0b0-size-w10h12". Equal colors and sizes share one stored image.
        cacheSB.append("color-r").append(String.valueOf(color.getRed())).
                append("g").append(String.valueOf(color.getGreen())).
                append("b").append(String.valueOf(color.getBlue())).
                append("-size-w").append(String.valueOf(width)).
                append("h").append(String.valueOf(height));
        String cacheId = cacheSB.toString();

        // need to create the image and add it to the cache
        if ( !fragmentObjectCache.contains(cacheId) ) {
            // BufferedImage rejects a width or height of zero or less with
            // IllegalArgumentException, so both config values must be positive.
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = (Graphics2D) image.getGraphics();
            g.setColor(color);
            g.fillRect(0, 0, width, height);
            ByteArrayOutputStream imageOut = new ByteArrayOutputStream();
            PNGEncoder encoder = new PNGEncoder();
            // An encoding failure is only logged; the store below still runs with whatever bytes
            // imageOut holds.
            try {
                encoder.saveImage(image, imageOut);
            } catch (EncoderException ee) {
                LOG.warn("Problem encoding style image", ee);
            }
            fragmentObjectCache.store(cacheId, imageOut.toByteArray(), "image/png");
        }

        String src = fragmentObjectCache.getLookupURL(cacheId);

        // Internet Explorer without PNG support, on a non-secure connection, gets a sized span
        // that loads the image through the AlphaImageLoader filter. All other agents, including
        // that one over a secure connection, get a plain image tag.
        if ( context.getUserAgent().getType() == UserAgent.Type.ie &&
                !context.getUserAgent().supports(UserAgent.Feature.png) &&
                 !context.isSecure() ) {
            out.append("<span class=\"cellContent\" ").
                    append("style=\"display:inline-block;").
                    append("width:").append(String.valueOf(width)).append("px;").
                    append("height:").append(String.valueOf(height)).append("px;");
            out.append("filter:progid:DXImageTransform.").
                    append("Microsoft.AlphaImageLoader(").
                    append("src='").append(src).append("&width=").
                    append(String.valueOf(width)).append("&height=").
                    append(String.valueOf(height)).append("',sizingMethod='image'").
                    append(");\"></span>");
        } else {
            RenderUtils.renderImage(out, "", src, null, null,
                String.valueOf(width), String.valueOf(height), attrs);
        }
    }

    /**
     * Renders the style.
     *
     * @param pdfContext render context
     * @param value value to render
     * @param renderConfig render configuration
     * @throws IOException when we cannot write to out
     */
    @Override
    protected void renderPDFImpl(@NotNull RenderPDFContext pdfContext,
            @Nullable Object value,
            @Nullable RenderConfig renderConfig) throws IOException {

        // PDF has no Appendable, so null is passed as out; the null and error renderers take their
        // PDF branch and do not write to it.
        value = evaluateValue(pdfContext, null, value);
        if (value == null) {
            return;
        }

        Color color = ((ThemeObject) value).getColor();
        // The PDF box is drawn fresh on each call and is not cached.
        renderStyleBoxPDF(pdfContext, color, width, height);

        // render the label, if specified
        RuntimeValue labelRV = (RuntimeValue) rootConfig.get(LABEL_PROPERTY_NAME);
        if (labelRV != null) {
            DataPoint dp = labelRV.getDataPoint(pdfContext);
            if (!dp.isNull() && dp.getException() == null) {
                try {
                    // The space separates box and label. If the frame ends here, the label is lost
                    // after logging, but the box is already placed.
                    pdfContext.renderText(" ");
                    dp.renderPDF(pdfContext, renderConfig);
                } catch (EndOfFrameException eofe) {
                    LOG.error(eofe);
                }
            }
        }
   }

    /**
     * Render a stylish box for PDF
     *
     * @param pdfContext pdf context
     * @param color the color
     * @param width the width
     * @param height the height
     */
    public static void renderStyleBoxPDF(
            RenderPDFContext pdfContext,
            Color color,
            int width,
            int height) {

        // The fill is the same as the HTML box, but the image is embedded directly instead of
        // being PNG-encoded and cached.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = (Graphics2D) image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);

        // Width and height are taken as points here, so the printed size follows PDF units, not
        // screen pixels.
        JCUnit.Dimension detailsSize = new JCUnit.Dimension(JCUnit.POINTS, width, height);
        try {
            pdfContext.renderEmbedImage(image, detailsSize);
        } catch (EndOfFrameException eofe) {
            // A full frame is only logged; the box is skipped and rendering continues.
            LOG.error(eofe);
        }
    }

    /**
     * Calls the style RV to evaluate and returns the value,
     * checking that it returns a ThemeObject.
     * If an exception occurs, or value is null, it renders null or error,
     * and returns null.
     *
     * @param componentContext context for rendering and RV evaluation
     * @param out Appendable to render to, for exceptions
     * @param value value passed into renderHTML (initial value of '$parent')
     * @return ThemeObject evaluated for the RV, which may be $parent
     * @throws IOException during render
     */
    protected Object evaluateValue(ComponentContext componentContext,
            Appendable out,
            Object value) throws IOException {
        // When a style runtime value is configured, its result replaces the incoming value;
        // otherwise the incoming value itself must be the ThemeObject.
        RuntimeValue styleRV = (RuntimeValue) rootConfig.get(STYLE_PROPERTY_NAME);
        if (styleRV != null) {
            try {
                value = styleRV.getValue(componentContext);
            } catch (RuntimeValueException rve) {
                LOG.error("Error evaluating Style Renderer style rv ", rve);
                // The error is rendered where the box would have gone, and null tells the caller
                // to stop.
                renderError(componentContext, out, rve);
                return null;
            }
        }

        // null values use the null renderer to push the render up the chain of renders
        if (value == null) {
            renderNull(componentContext, out);
            return null;
        }

        // Any other type is logged using its string form and rendered as an error.
        if ( !(value instanceof ThemeObject) ) {
            LOG.error("Error -- attempt to render a non-style value " + value + " with Style Renderer");
            renderError(componentContext, out, null);
            return null;
        }

        return value;
    }

    /**
     * Renders the error into the Appendable (HTML) or PDF
     *
     * @param componentContext the context
     * @param out the Appendable for HTML
     * @param exc the exception to use to render the error, which may be null
     * @throws IOException during render
     */
    protected void renderError(ComponentContext componentContext,
            Appendable out,
            Exception exc) throws IOException {

        // pass render up the chain
        ErrorRenderer errorRenderer = RendererManager.getErrorRenderer(componentContext, null, true);
        // A context that is neither a RenderPDFContext nor a RenderContext gets no output.
        if (componentContext instanceof RenderPDFContext) {
            errorRenderer.renderPDF((RenderPDFContext) componentContext, exc);
        }
        else if (componentContext instanceof RenderContext) {
            errorRenderer.renderHTML((RenderContext) componentContext, out, exc);
        }
    }

    /**
     * Renders the appropriate null for the render context.
     *
     * @param componentContext the context
     * @param out the Appendable for HTML
     * @throws IOException during render
     */
    protected void renderNull(ComponentContext componentContext,
            Appendable out) throws IOException {

        // pass render up the chain
        NullRenderer nullRenderer = RendererManager.getNullRenderer(componentContext, null, true, false);
        // As in renderError, the PDF check comes first, and any other context type renders
        // nothing.
        if (componentContext instanceof RenderPDFContext) {
            nullRenderer.renderPDF((RenderPDFContext) componentContext, null);
        }
        else if (componentContext instanceof RenderContext) {
            nullRenderer.renderHTML((RenderContext) componentContext, out, null);
        }
    }
}

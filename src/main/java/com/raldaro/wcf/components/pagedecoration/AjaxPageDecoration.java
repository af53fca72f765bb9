/*
 * Renders a page header or footer band as a one-row HTML table with left, center and right cells,
 * filled from configuration properties of those names. The left and right cells can also carry an
 * image, on the outer side of the text. renderComponent fills the render context with page
 * variables through updateContext, then wraps renderDecoration in a fixed-height div.
 * renderDecoration calls renderArea once for each cell, and renderArea calls renderImage, which
 * returns the image markup and a flag telling whether the image is taller than the view.
 * renderDecoration and updateContext are public static, so they can be called without an instance.
 */
package com.raldaro.wcf.components.pagedecoration;

import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.renderers.IconRenderer;
import com.raldaro.wcf.core.theme.CustomURLHandler;
import com.raldaro.wcf.core.types.PageNumber;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.ajax.BaseAjaxDelegate;
import com.raldaro.wcf.portal.pdf.PaperUnit;
import com.raldaro.wcf.services.BrandingService;
import com.raldaro.wcf.services.Registry;

import java.awt.Image;
import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * Ajax progressive component for {@link PageDecoration}.
 */
public class AjaxPageDecoration extends BaseAjaxDelegate<PageDecoration> {
    private static final Log LOG = LogFactory.getLog(AjaxPageDecoration.class);
    /**
     * Looked up once, when the class loads, and shared by all instances; it supplies the localized
     * application title for updateContext.
     */
    private static final BrandingService BRANDING_SERVICE =
        Registry.getInstance(BrandingService.class);

    /**
     * {@inheritDoc}
     * 
     * @see com.raldaro.wcf.portal.Container#Container(com.raldaro.wcf.core.component.ViewComponent, com.raldaro.wcf.portal.Container)
     */
    public AjaxPageDecoration(final PageDecoration viewComponent, final Container container) {
        super(viewComponent, container);
    }

    /**
     * @see com.raldaro.wcf.portal.Container#renderComponent(com.raldaro.wcf.core.component.RenderContext)
     */
    @Override
    protected void renderComponent(@NotNull final RenderContext renderContext) throws IOException {
        // Paired with popViewComponent at the end of this method.
        renderContext.pushViewComponent(viewComponent);
        // Done before renderDecoration, so the context entries already exist when the area
        // properties are evaluated.
        updateContext(renderContext, viewComponent);
        final int viewHeight = viewComponent.getHeight();
        // A display name ending in "header" aligns images to the top; any other name, for example
        // one ending in "footer", aligns them to the bottom.
        final boolean isHeader = viewComponent.getView().getDisplayName().endsWith("header");
        final Writer out = renderContext.getOut();
        out.append("<div style=\"margin: 28px 26px; overflow: hidden; height:")
            .append(String.valueOf(viewHeight)).append("px;\">");
        renderDecoration(renderContext, getConfiguration(), getI18n(), viewHeight, isHeader ? "top" : "bottom");
        out.append("</div>");
        renderContext.popViewComponent();
    }

    /**
     * Helper to render the actual decoration.
     * 
     * @param renderContext for this request
     * @param config that contains all property values to render
     * @param i18n to localize strings
     * @param viewHeight the height of the containing view
     * @param vAlign for image alignment
     * @throws IOException if the underlying stream raises an exception while rendering
     */
    public static void renderDecoration(@NotNull final RenderContext renderContext, @NotNull final ConfigDataObject config,
        @NotNull final I18n i18n, final int viewHeight, @NotNull final String vAlign) throws IOException {
        final Writer out = renderContext.getOut();
        final Locale locale = renderContext.getLocale();
        out.append("<table cellpadding=\"0\" cellspacing=\"0\" style=\"overflow: hidden; display: block; width: 100%; height: ")
            .append(String.valueOf(viewHeight))
            .append("px\"><tr style=\"vertical-align: ")
            .append(vAlign)
            .append("\">");
        // Records which area is being evaluated so the catch can name it. If one area fails, the
        // areas after it are skipped and a single error cell is written instead. For example, a
        // failure in "center" leaves the left cell already written, followed by one error cell.
        String current = "left";
        try {
            // Only the left and right areas get an image; center passes false.
            renderArea(renderContext, i18n, config, vAlign, viewHeight, current, true);
            current = "center";
            renderArea(renderContext, i18n, config, vAlign, viewHeight, current, false);
            current = "right";
            renderArea(renderContext, i18n, config, vAlign, viewHeight, current, true);
        } catch (final RuntimeValueException rve) {
            LOG.error("Error evaluating " + current + " property", rve);
            out.append("<td><span class=\"errorMessage\" style=\"text-align: center;\">");
            out.append(i18n.getString(locale, "pd.fieldEvalFailed", current)).append("</span></td>");
        }
        out.append("</tr></table>");
    }

    private static void renderArea(@NotNull final RenderContext renderContext, @NotNull final I18n i18n, @NotNull final ConfigDataObject config,
        @NotNull final String vAlign, final int viewHeight, @NotNull final String position, final boolean renderImage)
        throws RuntimeValueException, IOException {
        final Writer out = renderContext.getOut();
        // The style stays "errorMessage" unless a value renders. If the property is unset,
        // htmlText stays null and no span is written at all.
        String style_class = "errorMessage";
        String htmlText = null;
        if (config.isSet(position)) {
            final DataPoint dataPoint = PropertyAccessor.getDataPoint(renderContext, config, position);
            // An exception held by the data point is rethrown, so renderDecoration's catch reports
            // it for this position.
            if (dataPoint.getException() != null) {
                throw dataPoint.getException();
            }
            // A null value is shown as the localized "pd.nullField" message in the error style,
            // instead of as empty text.
            if (dataPoint.getValue(renderContext) == null) {
                LOG.error(position + " property evaluated to null");
                htmlText = i18n.getHtmlString(renderContext.getLocale(), "pd.nullField", position);
            } else {
                final StringBuilder sb = new StringBuilder(64);
                dataPoint.renderHTML(renderContext, sb);
                htmlText = sb.toString();
                style_class = null;
            }
        }

        // This stays empty unless image markup replaces it below.
        Appendable sb = new StringBuilder(64);
        boolean exceed = false;
        final boolean left = "left".equals(position);
        if (renderImage) {
            final Pair<Appendable, Boolean> p;
            if (left) {
                p = renderImage(renderContext, i18n, config, vAlign, viewHeight, "left-image", "left-image-size");
            } else {
                p = renderImage(renderContext, i18n, config, vAlign, viewHeight, "right-image", "right-image-size");
            }
            sb = p.getFirst();
            // BooleanUtils.toBoolean turns a null Boolean into false.
            exceed = BooleanUtils.toBoolean(p.getSecond());
        }
        // Each cell is 154px wide, and content beyond that is clipped by the hidden overflow.
        out.append("<td style=\"text-align: ").append(position).append("\"><div style=\"overflow: hidden; width: 154px; ");
        // The cell height is pinned to the view height only when renderImage reported that the
        // image is taller than the view.
        if (exceed) {
            out.append("height: ").append(String.valueOf(viewHeight)).append("px; ");
        }
        // The left and right cells don't wrap; the center cell may.
        if (!"center".equals(position)) {
            out.append(" white-space: nowrap;");
        }
        out.append("\">");
        // The image goes before the text in the left cell and after it in the right cell.
        if (renderImage && left) {
            out.append(sb.toString());
        }
        if (htmlText != null) {
            out.append("<span");
            if (style_class != null) {
                out.append(" class=\"").append(style_class).append("\"");
            }
            out.append(">").append(htmlText).append("</span>");
        }
        if (renderImage && !left) {
            out.append(sb.toString());
        }
        out.append("</div></td>");
    }

    private static Pair<Appendable, Boolean> renderImage(@NotNull final RenderContext renderContext, @NotNull final I18n i18n, @NotNull final ConfigDataObject config,
        @NotNull final String vAlign, final int viewHeight, @NotNull final String field, final String sizeProperty) throws RuntimeValueException, IOException {
        final StringBuilder sb = new StringBuilder(64);
        // An unset image field gives empty markup and no overflow.
        if (!config.isSet(field)) {
            return new Pair<Appendable, Boolean>(sb, Boolean.FALSE);
        }
        final DataPoint icon = PropertyAccessor.getDataPoint(renderContext, config, field);
        // Output from an icon renderer is used as it is, with no sizing, so it never counts as
        // exceeding the view height.
        if (icon.getRenderer(renderContext) instanceof IconRenderer) {
            icon.renderHTML(renderContext, sb);
            return new Pair<Appendable, Boolean>(sb, Boolean.FALSE);
        }
        String imgUrl = PropertyAccessor.getImageUrl(renderContext, config, field);
        Image img = null;
        if (imgUrl != null) {
            try {
                // A load failure is only logged. img then stays null and the error message below
                // is rendered.
                img = CustomURLHandler.loadImageUrlCompletely(renderContext, imgUrl);
            } catch (final IOException ioe) {
                LOG.error("Error loading image from \"" + imgUrl + "\".", ioe);
            }
            // The src attribute gets the processed URL, while the image was loaded from the URL
            // before processing.
            imgUrl = CustomURLHandler.checkAndProcessIfNeeded(renderContext, imgUrl);
        }
        if (img == null) {
            LOG.error(field + " property evaluated to null");
            sb.append("<div class=\"errorMessage\">")
                .append(i18n.getString(renderContext.getLocale(), "pd.nullField", field)).append("</div>");
            return new Pair<Appendable, Boolean>(sb, Boolean.FALSE);
        }

        final ConfigDataObject imgConfig = config.getDataObject(sizeProperty);
        // Without a size configuration, the image's own width and height are used.
        boolean autoSize = true;
        if (imgConfig != null) {
            autoSize = PropertyAccessor.getBoolean(renderContext, imgConfig, "autoSize");
        }
        final double width =
            autoSize ? img.getWidth(null) : PropertyAccessor.getDouble(renderContext, imgConfig, "width");
        final double height =
            autoSize ? img.getHeight(null) : PropertyAccessor.getDouble(renderContext, imgConfig, "height");

        // True when the chosen height is greater than viewHeight.
        final boolean exceed = (height > viewHeight);
        sb.append("<img style=\"vertical-align: text-").append(vAlign).append(";");
        if (autoSize) {
            // An auto-sized image that is too tall is scaled to the view height, keeping its
            // aspect ratio. For example, a 300x120 image in a view 60 high becomes height 60 and
            // width round(60*300/120) = 150px.
            if (exceed) {
                sb.append(" height: ").append(String.valueOf(viewHeight)).append("px; width: ").append(
                    String.valueOf(Math.round(viewHeight * width / height))).append("px;");
            }
        } else {
            // An explicit size is written with the configured unit's toString, which defaults to
            // pixels when "units" is unset.
            PaperUnit unit =
                PaperUnit.class.cast(PropertyAccessor.get(renderContext, imgConfig, "units"));
            if (unit == null) {
                unit = PaperUnit.pixels;
            }
            sb.append(" height: ").append(String.valueOf(height)).append(unit.toString()).append("; width: ")
                .append(String.valueOf(width)).append(unit.toString()).append(";");
        }
        sb.append("\" src=\"").append(imgUrl).append("\"/>");
        return new Pair<Appendable, Boolean>(sb, exceed);
    }

    /**
     * Updates the context of the PD component.
     * 
     * @param renderContext that contains all the data for this request.
     * @param viewComponent whose context is updated
     */
    public static void updateContext(@NotNull final RenderContext renderContext,
        @NotNull final ViewComponent viewComponent) {
        final Context ctxt = renderContext.getContext();
        // pageNumber and pageCount are set to PageNumber constants, not to numbers.
        ctxt.put("pageNumber", PageNumber.roman);
        ctxt.put("pageCount", PageNumber.count);
        // Stores the getTime() value of this request's timestamp.
        ctxt.put("currentTime", renderContext.getTimestamp().getTime());
        // reportTitle is copied from the view component's own context.
        ctxt.put("reportTitle", viewComponent.getContext().get("reportTitle"));
        ctxt.put("appTitle", BRANDING_SERVICE.getApplicationTitle(renderContext.getLocale()));

        // Initialize the context on first use, otherwise apply the context changes
        if (viewComponent.isInitialized()) {
            // On the first call the context is initialized; on every later call only the changes
            // are applied, with null as the second argument.
            viewComponent.applyContextChanges(renderContext, null);
        } else {
            viewComponent.initContext(renderContext);
        }
    }
}

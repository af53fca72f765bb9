/*
 * Renders a value as an icon in four outputs: plain text, HTML, PDF and Excel, where Excel reuses
 * the text form. Each render path first initializes if needed. It then resolves an optional
 * background and foreground image from the "overlayedIcons" config object. When there is no
 * foreground, it falls back to an icon looked up from the value plus the configured default icon,
 * and finally to the null renderer. Settings read in setPropertiesFromTreeConfigRoot (display
 * style, direction, alignment, layout, fonts, margin, wrapping) decide whether the icon, the label
 * or both are emitted, and in which order. Overlays become stacked absolutely positioned img
 * elements in HTML, and a single composited ARGB image for PDF and image export.
 */
package com.raldaro.wcf.core.renderers;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.component.ExcelContext;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.Icon;
import com.raldaro.wcf.core.module.IconSize;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.impl.ConfigDataObjectImpl;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigType;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigTypeRegistry;
import com.raldaro.wcf.core.module.config.wcfdo.EnumConfigType;
import com.raldaro.wcf.core.module.references.IconReference;
import com.raldaro.wcf.core.module.renderer.ColorAccessor;
import com.raldaro.wcf.core.module.renderer.NullRendererReference;
import com.raldaro.wcf.core.module.renderer.RenderConfigImpl;
import com.raldaro.wcf.core.module.renderer.RendererInfo;
import com.raldaro.wcf.core.module.renderer.RendererManager;
import com.raldaro.wcf.core.module.renderer.StyleAccessor;
import com.raldaro.wcf.core.module.renderer.TextPosition;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.util.IconUtils;
import com.raldaro.wcf.core.module.util.IconUtils.ImageDetails;
import com.raldaro.wcf.core.module.util.ImageDetailsAccessor;
import com.raldaro.wcf.core.theme.CustomURLHandler;
import com.raldaro.wcf.core.theme.ThemeUtils;
import com.raldaro.wcf.core.types.FontSize;
import com.raldaro.wcf.core.types.FontStyle;
import com.raldaro.wcf.core.util.ColorUtils;
import com.raldaro.wcf.datasupport.util.ConversionUtils;
import com.raldaro.wcf.jclass.sreport.EndOfFrameException;
import com.raldaro.wcf.jclass.sreport.JCTextStyle;
import com.raldaro.wcf.jclass.sreport.JCUnit;
import com.raldaro.wcf.jclass.sreport.ObjectWillNotFitException;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Renders data as an icon with the specified dimensions at the specified scaling
 */
public class IconRenderer extends BaseRenderer
        implements ColorAccessor, StyleAccessor, ImageDetailsAccessor {
    /**
     * Only horizontal places icon and label side by side. Every other value, including null, takes
     * the stacked path, which uses a block span in HTML and a new line in PDF.
     */
    public enum Direction {vertical, horizontal}
    private static final Log LOG = LogFactory.getLog(IconRenderer.class);

    /**
     * Lazily created cache holding one shared renderer per IconSize, indexed by ordinal. It is
     * only touched inside the synchronized static getDefaultInstance methods.
     */
    private static IconRenderer[] defaultInstances;

    private static final String SIZE_PROPERTY = "size";
    private static final String SHOW_STYLE_PROPERTY = "show-style";
    private static final String ALIGNMENT_PROPERTY = "alignment";
    private static final String SHOW_DESCRIPTION = "show-description";
    private static final String DIRECTION_PROPERTY = "direction";
    private static final String LAYOUT_PROPERTY = "layout";
    private static final String FONT_SIZE_PROPERTY = "font-size";
    private static final String FONT_STYLE_PROPERTY = "font-style";

    private static final String DEFAULT_ICON_PROPERTY = "defaultIcon";

    private static final String NULL_RENDERER_PROPERTY = "nullRenderer";

    private static final String MARGIN_PROPERTY = "margin";
    private static final String LABEL_PROPERTY = "label";

    /**
     * Each constant covers both axes. In a horizontal layout leftOrTop and rightOrBottom become
     * CSS vertical-align top or bottom, and centerOrMiddle adds nothing. In a vertical layout they
     * become left, right or center text alignment.
     */
    private enum TextAlignment {leftOrTop, centerOrMiddle, rightOrBottom}

    /**
     * iconOnly and labelInTooltip both draw just the icon; labelInTooltip also moves the label
     * into the tooltip. labelOnly draws only text, and normal draws both.
     */
    private enum DisplayStyle {iconOnly, labelOnly, labelInTooltip, normal}
    private IconSize size;
    private DisplayStyle showStyle;
    private Direction direction;
    private TextAlignment alignment;
    private TextPosition layout;
    private FontSize fontSize;
    private FontStyle fontStyle;
    private DataRenderer nullRenderer;
    /**
     * Configured default for wrapping; a non-null isNoWrapText from the per-call RenderConfig
     * overrides it.
     */
    private boolean noWrap;
    private boolean showDescription;
    private boolean margin;
    /**
     * When true, width and height both come from getEffectiveSize, giving a square box. Otherwise
     * the image's own width and height are used. renderIconAsImage does not consult this flag.
     */
    private boolean alwaysUseStandardSizes;

    /**
     * Holds the "background" and "foreground" properties read by getImageDetails; while it is
     * null, both lookups return null.
     */
    private ConfigDataObject overlayCDO;

    public static synchronized IconRenderer getDefaultInstance() {
        return getDefaultInstance(IconSize.normal);
    }

    /**
     * The array is sized to IconSize.values().length so every ordinal has a slot. The instance is
     * cached before configuration, so if the "Root" type is not registered, an unconfigured
     * renderer is cached and returned. Example: getDefaultInstance(IconSize.normal) stores its
     * renderer at normal.ordinal() with the size property set to the enum object named "normal".
     */
    public static synchronized IconRenderer getDefaultInstance(IconSize iconSize) {

        if (defaultInstances == null) {
            defaultInstances = new IconRenderer[IconSize.values().length];
        }

        int ordinal = iconSize.ordinal();

        if (defaultInstances[ordinal] == null) {
            defaultInstances[ordinal] = new IconRenderer();
            ConfigType rootType = ConfigTypeRegistry.getType("renderer.wcf.icon", "Root");
            RendererInfo rendererInfo = RendererManager.getRendererInfo("wcf.icon");

            if (rootType != null) {
                ConfigDataObject rootConfig = new ConfigDataObjectImpl(rootType);

                // The size property's value type must be an EnumConfigType for this cast; the enum
                // data object is looked up by the IconSize constant's name.
                ConfigType enumSizeType = (rootConfig.getType().
                        getProperty(SIZE_PROPERTY)).getValueType();

                ConfigDataObject enumSizeObject =
                        ((EnumConfigType) enumSizeType).getEnumDataObject(iconSize.name());

                rootConfig.set(SIZE_PROPERTY, enumSizeObject);
                defaultInstances[ordinal].setConfiguration(
                        rootConfig, rendererInfo.getI18n());
            }
        }
        return defaultInstances[ordinal];
    }

    @Override
    protected void setPropertiesFromTreeConfigRoot(@NotNull ComponentContext componentContext,
                                                   @NotNull ConfigDataObject rootConfig) {
        // Re-read on every configuration, so a config without "overlayedIcons" clears any earlier
        // overlay.
        overlayCDO = (ConfigDataObject) rootConfig.get("overlayedIcons");

        size = rootConfig.getEnumValue(SIZE_PROPERTY, IconSize.class);
        showStyle = rootConfig.getEnumValue(SHOW_STYLE_PROPERTY, DisplayStyle.class);
        direction = rootConfig.getEnumValue(DIRECTION_PROPERTY, Direction.class);
        alignment = rootConfig.getEnumValue(ALIGNMENT_PROPERTY, TextAlignment.class);
        layout = rootConfig.getEnumValue(LAYOUT_PROPERTY, TextPosition.class);
        fontSize = rootConfig.getEnumValue(FONT_SIZE_PROPERTY, FontSize.class);
        fontStyle = rootConfig.getEnumValue(FONT_STYLE_PROPERTY, FontStyle.class);
        showDescription = rootConfig.getBoolean(SHOW_DESCRIPTION);
        alwaysUseStandardSizes = rootConfig.getBoolean("alwaysUseStandardSizes");
        margin = rootConfig.getBoolean(MARGIN_PROPERTY);
        // Without an explicit nullRenderer property, a renderer from
        // RendererManager.getNullRenderer is used, so nullRenderer is set either way.
        NullRendererReference nullRef = (NullRendererReference) rootConfig.get(NULL_RENDERER_PROPERTY);
        nullRenderer =  nullRef == null
                ? RendererManager.getNullRenderer(componentContext, null, false, false)
                : nullRef.getRenderer(componentContext);

        noWrap = rootConfig.getBoolean("no-wrap");
    }

    @Nullable
    private Icon getDefaultIcon(@NotNull ComponentContext componentContext) {
        Object defaultIconRef = config.get(DEFAULT_ICON_PROPERTY);

        if (defaultIconRef instanceof RuntimeValue) {
            try {
                defaultIconRef = ((RuntimeValue) defaultIconRef).getValue(componentContext);
            } catch (RuntimeValueException e) {
                LOG.error("failed to evaluate: " + DEFAULT_ICON_PROPERTY);
            }
        }

        // An IconReference resolves to its Icon entity. An unknown icon id is logged with its id
        // and yields null instead of propagating.
        if (defaultIconRef instanceof IconReference)
            try {
                return ((IconReference) defaultIconRef).getEntity();
            } catch (DefinitionNotFoundException e) {
                LOG.error("Invalid icon reference, id=" + ((IconReference) defaultIconRef).getIconId(), e);
                return null;
            }

        // Any other non-null type is logged and ignored. An absent property returns null without
        // logging.
        if (defaultIconRef != null)
            LOG.error(DEFAULT_ICON_PROPERTY + " is not a IconReference but a " + defaultIconRef.getClass().getName());

        return null;
    }

    @Override
    @Nullable
    public IconUtils.ImageDetails getDefaultImageDetails(@NotNull ComponentContext componentContext, @Nullable Object value, @NotNull IconSize iconSize, @Nullable RenderConfig renderConfig) {
            return IconUtils.findImage(componentContext, value, iconSize, getDefaultIcon(componentContext));
    }

    @Override
    public boolean isNowrap(@Nullable RenderConfig renderConfig) {
        Boolean noWrapBool;
        if (renderConfig != null && (noWrapBool = renderConfig.isNoWrapText()) != null) {
            return noWrapBool;
        }
        return noWrap;
    }

    @Override
    @Nullable
    public Color getForegroundColor(@NotNull ComponentContext componentContext, @Nullable Object value) throws RuntimeValueException {
        return PropertyAccessor.getColor(componentContext, config, "color");
    }

    @Override
    @Nullable
    public Color getBackgroundColor(@NotNull ComponentContext componentContext, @Nullable Object value) throws RuntimeValueException {
        return PropertyAccessor.getBackgroundColor(componentContext, config, "background-color");
    }

    @Override
    @NotNull
    protected String getRenderedTextImpl(@NotNull ComponentContext componentContext,
                                         @Nullable Object value,
                                         @Nullable RenderConfig renderConfig) {
        // Each entry point repeats this lazy initialization. On failure it returns an empty string
        // rather than throwing.
        if (!isInitialized() && !initialize(componentContext)) {
			LOG.warn("failed to initialize IconRenderer class: " + getClass());
			return "";
		}

        StringBuilder sb = new StringBuilder(64);
        ImageDetails b_details = getImageDetails(componentContext, "background");
        ImageDetails f_details = getImageDetails(componentContext, "foreground");

        // Fallback chain: overlay foreground, then a value-based lookup with the default icon at
        // the configured size, then the null renderer's text.
        if (f_details == null) {
            f_details = IconUtils.findImage(componentContext, value, size, getDefaultIcon(componentContext));

            if (f_details == null)
                return getNullText(componentContext, value, renderConfig);
        }

        // getLabel is called with html=false so a runtime label yields plain text. If it throws
        // IOException, the foreground label is skipped and the background label is still appended.
        try {
            String labelText = getLabel(componentContext, config, f_details, false);

            if (labelText != null)
                sb.append(labelText);
        } catch (IOException ignored) {
        }

        if (b_details != null) {
            // The background contributes only its ImageDetails label text; the label config
            // property applies to the foreground alone.
            String labelText = b_details.getLabelText();

            if (labelText != null)
                sb.append(" ").append(labelText);
        }
        return sb.toString();
    }

    @Override
    protected void renderHTMLImpl(@NotNull RenderContext renderContext,
                                  @NotNull Appendable out,
                                  @Nullable Object value,
                                  @Nullable RenderConfig renderConfig) throws IOException {
        if (!isInitialized() && !initialize(renderContext)) {
			LOG.warn("failed to initialize IconRenderer class: " + getClass());
			return;
		}

        // Both overlay images are resolved before rendering. The background only takes part when
        // the foreground also resolves, because a missing foreground ends in the null renderer.
        ImageDetails b_details = getImageDetails(renderContext, "background");
        ImageDetails f_details = getImageDetails(renderContext, "foreground");

        if (f_details == null) {
            f_details = IconUtils.findImage(renderContext, value, size, getDefaultIcon(renderContext));

            if (f_details == null) {
                renderNull(renderContext, out, value);
                return;
            }
        }

        // html=true makes a runtime label render through DataPoint.renderHTML, so the label can
        // already contain markup.
        String label = getLabel(renderContext, config, f_details, true);
        String description = f_details.getTooltipText();
        RenderConfig.RenderTooltipRule rule = getRenderTooltipRule(renderConfig, label, description);

        // onlytooltip writes just the escaped description when it is shown and non-empty.
        // Otherwise it re-enters with notooltip set on a new RenderConfigImpl built from the
        // caller's config, which produces the plain icon output.
        if (rule == RenderConfig.RenderTooltipRule.onlytooltip) {
            if (StringUtils.isNotEmpty(description) && showDescription)
                out.append(StringEscapeUtils.escapeHtml(description));
            else {
                RenderConfig newConfig = new RenderConfigImpl(renderConfig);
                newConfig.renderTooltip(RenderConfig.RenderTooltipRule.notooltip);
                renderHTMLImpl(renderContext, out, value, newConfig);
            }
        } else {

            // Collects inline CSS (colors, padding, nowrap) that renderAllHtml extends with
            // alignment and margin rules. Only label spans use it, never the icon markup.
            StringBuilder styles = new StringBuilder(64);
            addHTMLStyles(renderContext, renderConfig, styles);

            // labelOnly with an empty label, and a null showStyle, both fall through to the null
            // renderer.
            if (DisplayStyle.iconOnly.equals(showStyle) || DisplayStyle.labelInTooltip.equals(showStyle))
                renderIconHtml(out, renderContext, b_details, f_details, label, rule, renderConfig, value, false);
            else if (DisplayStyle.labelOnly.equals(showStyle) && StringUtils.isNotEmpty(label))
                renderLabelHtml(out, renderContext, rule, renderConfig, value, label, description, styles, false);
            else if (DisplayStyle.normal.equals(showStyle))
                renderAllHtml(out, renderContext, b_details, f_details, label, rule, renderConfig, value, styles);
            else
                renderNull(renderContext, out, value);
        }
    }

    @Override
    protected void renderPDFImpl(@NotNull RenderPDFContext pdfContext,
                                 @Nullable Object value,
                                 @Nullable RenderConfig renderConfig) throws IOException {
        if (!isInitialized() && !initialize(pdfContext)) {
			LOG.warn("failed to initialize IconRenderer class: " + getClass());
			return;
		}

        ImageDetails b_details = getImageDetails(pdfContext, "background");
        ImageDetails f_details = getImageDetails(pdfContext, "foreground");

        if (f_details == null) {
            f_details = IconUtils.findImage(pdfContext, value, size, getDefaultIcon(pdfContext));

            if (f_details == null) {
                renderNullPDF(pdfContext, value);
                return;
            }
        }

        // The context's current style is saved in old_style and restored after rendering, so the
        // style changes below only apply to this icon.
        JCTextStyle style;
        JCTextStyle old_style = pdfContext.getPDFTextStyle();
        Set<String> classes = new HashSet<String>();
        addClasses(classes);

        // addClasses only adds names starting with "font-style-" or "font-size-"; otherwise the
        // style is composed from the font settings and color.
        if (classes.contains("errorMessage")) {
            style = pdfContext.getPublicThemeStyle(old_style, "errorMessage");
        } else {
            style = addPDFStyles(pdfContext, old_style);
        }

        // Wrapping is applied after composition, so it overrides whatever wrap mode the theme
        // palettes set.
        if (isNowrap(renderConfig)) {
            style.setWrapMode(JCTextStyle.WrapMode.NO_WRAP);
        }
        pdfContext.setPDFTextStyle(style);
        String label = getLabel(pdfContext, config, f_details, false);

        // Unlike HTML, labelOnly with an empty label simply emits nothing. Every style other than
        // the three named here, including null, goes to renderAllPDF.
        if (DisplayStyle.iconOnly.equals(showStyle) || DisplayStyle.labelInTooltip.equals(showStyle))
            renderIconPDF(pdfContext, f_details, b_details);
        else if (DisplayStyle.labelOnly.equals(showStyle))
            renderLabelPDF(pdfContext, label);
        else
            renderAllPDF(pdfContext, f_details, b_details, label);

        // Also resets any text style that renderAllPDF set for a vertical layout.
        pdfContext.setPDFTextStyle(old_style);
    }

    @Override
    protected void renderExcelImpl(@NotNull ExcelContext excelContext,
                                   @Nullable Object value,
                                   @Nullable RenderConfig renderConfig,
                                   int colspan, int rowspan) {
        // Excel uses the plain-text form, so images are not placed in the sheet.
        String text = getRenderedTextImpl(excelContext, value, renderConfig);

        // A single cell is added unless either span exceeds 1, in which case the spanning overload
        // is used.
        if (colspan <= 1 && rowspan <= 1) {
            excelContext.addCell(text);
        } else {
            excelContext.addCell(text, colspan, rowspan);
        }
    }

    /**
     * Lays out icon and label together. Horizontal output uses inline siblings, with
     * vertical-align and margin rules added to the label's styles. Vertical output wraps both in a
     * block span carrying text-align, and the label sits in its own block span.
     */
    private void renderAllHtml(Appendable out, RenderContext renderContext,
                               @Nullable ImageDetails b_details,
                               @NotNull ImageDetails f_details,
                               String label, RenderConfig.RenderTooltipRule rule,
                               RenderConfig renderConfig, Object value, StringBuilder styles) throws IOException {
        String description = f_details.getTooltipText();

        if (IconRenderer.Direction.horizontal.equals(direction)) {
            if (TextAlignment.leftOrTop.equals(alignment))
                styles.append(" vertical-align: top; ");

            else if (TextAlignment.rightOrBottom.equals(alignment))
                styles.append(" vertical-align: bottom; ");

            // The margin goes on the label's side that faces the icon: margin-left when the icon
            // comes first, margin-right when the label does. Appending after the icon is rendered
            // has no effect on the icon, because renderIconHtml never reads styles.
            if (TextPosition.iconThenText.equals(layout)) {
                renderIconHtml(out, renderContext, b_details, f_details, label, rule, renderConfig, value, false);

                if (margin)
                    styles.append("margin-left: 0.5em;");

                renderLabelHtml(out, renderContext, rule, renderConfig, value, label, description, styles, false);

            } else {
                if (margin)
                    styles.append("margin-right: 0.5em;");

                renderLabelHtml(out, renderContext, rule, renderConfig, value, label, description, styles, false);
                renderIconHtml(out, renderContext, b_details, f_details, label, rule, renderConfig, value, false);
            }
        } else {
            out.append("<span style=\"display: block; text-align: ");
            // Example: a vertical layout with a null or centerOrMiddle alignment writes
            // "text-align: center".
            if (TextAlignment.leftOrTop.equals(alignment))
                out.append("left");
            else if (TextAlignment.rightOrBottom.equals(alignment))
                out.append("right");
            else
                out.append("center");
            out.append("; \">");

            // In a vertical layout the icon gets its own wrapper span only when a label follows or
            // precedes it, or when a background forces one.
            boolean noLabel = StringUtils.isEmpty(label);

            if (TextPosition.iconThenText.equals(layout)) {
                renderIconHtml(out, renderContext, b_details, f_details, label, rule, renderConfig, value, !noLabel);
                renderLabelHtml(out, renderContext, rule, renderConfig, value, label, description, styles, true);
            } else {
                renderLabelHtml(out, renderContext, rule, renderConfig, value, label, description, styles, true);
                renderIconHtml(out, renderContext, b_details, f_details, label, rule, renderConfig, value, !noLabel);
            }

            out.append("</span>");
        }
    }

    /**
     * The box size comes from the background when present, because the background defines the
     * overlay area. Example: a 32x24 background without standard sizes yields a wrapper span with
     * width: 32px; height: 24px, and both images stretched to 100%.
     */
    private void renderIconHtml(Appendable out, RenderContext renderContext,
                                @Nullable ImageDetails b_details, @NotNull ImageDetails f_details,
                                String label, RenderConfig.RenderTooltipRule rule,
                                RenderConfig renderConfig, Object value, boolean renderWrapElement) throws IOException {
        int width, height;
        if (b_details != null) {
            width = alwaysUseStandardSizes ? b_details.getEffectiveSize() : b_details.getWidth();
            height = alwaysUseStandardSizes ? b_details.getEffectiveSize() : b_details.getHeight();
        } else {
            width = alwaysUseStandardSizes ? f_details.getEffectiveSize() : f_details.getWidth();
            height = alwaysUseStandardSizes ? f_details.getEffectiveSize(): f_details.getHeight();
        }

        // With a wrapper, the tooltip attribute goes on the relatively positioned span, and each
        // img is absolutely positioned to fill it, so the foreground is drawn over the background.
        if (renderWrapElement || b_details != null) {
            // Use span to wrap the image so that the image can be overlaid.
            out.append("<span class=\"image-rendering\"")
                    .append(" style=\"display:inline-block;")
                    .append(" position:relative;");

            // Sizes that are zero or negative are omitted, leaving the browser to use the image's
            // natural size.
            if (width > 0)
                out.append(" width: ").append(String.valueOf(width)).append("px;");

            if (height > 0)
                out.append(" height: ").append(String.valueOf(height)).append("px;");

            out.append("\" ");

            renderTooltip(rule, out, renderConfig, renderContext, value, label, f_details.getTooltipText());
            out.append(">");
            if (b_details != null)
                // background image.
                out.append("<img src=\"")
                        .append(CustomURLHandler.checkAndProcessIfNeeded(renderContext, b_details.getImageReference().getImageString()))
                        .append("\" class=\"image-rendering\"")
                        .append(" style=\"display:block;")
                        .append("position: absolute; top:0px; left:0px;")
                        .append("width:100%; height:100%\" />");
        }

        // foreground image
        out.append("<img src=\"")
                .append(CustomURLHandler.checkAndProcessIfNeeded(renderContext, f_details.getImageReference().getImageString()))
                .append("\" class=\"image-rendering\"");

        // Without a wrapper, size attributes and the tooltip go directly on the single img
        // element.
        if (!renderWrapElement && b_details == null) {
            if (width > 0)
                out.append(" width=\"").append(String.valueOf(width)).append('"');

            if (height > 0)
                out.append(" height=\"").append(String.valueOf(height)).append('"');

            renderTooltip(rule, out, renderConfig, renderContext, value, label, f_details.getTooltipText());

        } else
            out.append(" style=\"display:block;")
                    .append(" position:absolute; top:0px; left:0px;")
                    .append(" width:100%; height:100%\"");

        out.append("/>");
        // Uses the same condition that opened the wrapper, so the span tags stay balanced.
        if (renderWrapElement || b_details != null)
            out.append("</span>");
    }

    /**
     * An empty label writes nothing, not even the outer block span. The label is appended as
     * given, since in the HTML path it may already hold markup from renderHTML.
     */
    private void renderLabelHtml(Appendable out, RenderContext renderContext,
                                 RenderConfig.RenderTooltipRule rule, RenderConfig renderConfig, Object value,
                                 String label, String description,
                                 StringBuilder styles, boolean renderDiv) throws IOException {
        if (StringUtils.isEmpty(label))
            return;
        Set<String> classes = new HashSet<String>();
        addClasses(classes);

        out.append(renderDiv ? "<span style=\"display:block\">" : "");
        // The inner span is only emitted when it has a class, a style or a tooltip to carry. The
        // closing check below repeats this test, so changing one requires changing the other.
        if (styles.length() > 0 || !classes.isEmpty() || rule == RenderConfig.RenderTooltipRule.all) {
            out.append("<span");
            if (!classes.isEmpty()) {
                out.append(" class=\"");
                out.append(StringUtils.join(classes.iterator(), ' '));
                out.append("\"");
            }
            if (styles.length() > 0) {
                out.append(" style=\"");
                out.append(styles);
                out.append("\"");
            }
            renderTooltip(rule, out, renderConfig, renderContext, value, label, description);
            out.append(">");
        }

        out.append(label);

        if (!classes.isEmpty() || styles.length() > 0 || rule == RenderConfig.RenderTooltipRule.all)
            out.append("</span>");
        out.append(renderDiv ? "</span>" : "");
    }

    /**
     * Acts only for the all rule. It writes an onmouseover attribute that calls
     * Tooltip.setupFromText. The text is HTML-escaped and then JavaScript-escaped before going
     * into the single-quoted argument.
     */
    private void renderTooltip(RenderConfig.RenderTooltipRule rule, Appendable out, RenderConfig renderConfig, RenderContext renderContext, Object value, String label, String description) throws IOException {
        if (rule == RenderConfig.RenderTooltipRule.all) {
            boolean hasDesc = StringUtils.isNotEmpty(description) && showDescription;
            boolean hasLabel = StringUtils.isNotEmpty(label);

            out.append(" onmouseover=\"Tooltip.setupFromText(this, '");
            // With neither a description nor a label, the renderer's own HTML is rendered into a
            // buffer with notooltip and used as tooltip text. The recursion stops because the
            // notooltip rule comes back from renderConfig and makes renderTooltip write nothing.
            if (!hasDesc && !hasLabel) {
                //no description and label, just render the regular version to a tooltip
                RenderConfig newConfig = new RenderConfigImpl(renderConfig);
                newConfig.renderTooltip(RenderConfig.RenderTooltipRule.notooltip);
                StringBuilder sb = new StringBuilder(64);
                renderHTMLImpl(renderContext, sb, value, newConfig);
                String csq = StringEscapeUtils.escapeHtml(sb.toString());
                out.append(StringEscapeUtils.escapeJavaScript(csq));
            } else {
                // show in tooltip
                if (DisplayStyle.labelInTooltip.equals(showStyle) && hasLabel) {
                    String csq = StringEscapeUtils.escapeHtml(label + (hasDesc ? "<br/><br/>" : ""));
                    out.append(StringEscapeUtils.escapeJavaScript(csq));
                }
                if (hasDesc) {
                    String csq = StringEscapeUtils.escapeHtml(description);
                    out.append(StringEscapeUtils.escapeJavaScript(csq));
                }
            }
            out.append("')\" ");
        }
    }

    @Nullable
    private RenderConfig.RenderTooltipRule getRenderTooltipRule(@Nullable RenderConfig renderConfig, String label, String description) {

        // An explicit rule in renderConfig always wins, which is how onlytooltip and the recursive
        // notooltip calls take effect.
        if (renderConfig != null && renderConfig.getRenderTooltipRule() != null) {
            return renderConfig.getRenderTooltipRule();
        }

        // Example: showDescription false, showStyle labelInTooltip and label "Open" give all. With
        // no description shown and no label moved, the result is notooltip.
        if ((showDescription && StringUtils.isNotEmpty(description)) || (DisplayStyle.labelInTooltip.equals(showStyle) && StringUtils.isNotEmpty(label))) {
            return RenderConfig.RenderTooltipRule.all;
        }
        return RenderConfig.RenderTooltipRule.notooltip;
    }

    /**
     * Colors come from the "color" and "background-color" config properties. Evaluation errors are
     * logged and that color is skipped rather than failing the render.
     */
    private void addHTMLStyles(RenderContext renderContext, RenderConfig renderConfig, StringBuilder styles) {
        Color color;

        try {
            color = getForegroundColor(renderContext, null);
        } catch (RuntimeValueException e) {
            LOG.error("error loading color for renderer: " + getId(), e);
            color = null;
        }

        if (color != null) {
            styles.append("color: ");
            styles.append(ColorUtils.fromColor(color));
            styles.append("; ");
        }

        try {
            color = getBackgroundColor(renderContext, null);
        } catch (RuntimeValueException e) {
            LOG.error("error loading background color for renderer: " + getId(), e);
            color = null;
        }

        // A background color also gets 2px of horizontal padding so text does not touch the
        // colored edge.
        if (color != null) {
            styles.append("background-color: ");
            styles.append(ColorUtils.fromColor(color));
            styles.append("; ");
            styles.append("padding-left: 2px; padding-right: 2px;");
        }

        if (isNowrap(renderConfig)) {
            styles.append(" white-space: nowrap; ");
        }
    }

    private JCTextStyle addPDFStyles(RenderPDFContext pdfContext, JCTextStyle style) {
        JCTextStyle newStyle;

        // Each non-normal font setting composes the theme palette named after the enum constant,
        // found at a path built from the property name. The font style is applied first and the
        // font size on top of the result.
        if (fontStyle != null && fontStyle != FontStyle.normal) {
            String path = "/theme/style[@name=\"" + FONT_STYLE_PROPERTY + "\"]/palette[@name=\"" + fontStyle + "\"]";
            newStyle = ThemeUtils.composeStyle(pdfContext.getTheme(), style, path);
        } else
            newStyle = (JCTextStyle) style.clone();
        

        if (fontSize != null && fontSize != FontSize.normal) {
            String path = "/theme/style[@name=\"" + FONT_SIZE_PROPERTY + "\"]/palette[@name=\"" + fontSize + "\"]";
            newStyle = ThemeUtils.composeStyle(pdfContext.getTheme(), newStyle, path);
        }
        
        try {
            Color foregroundColor = getForegroundColor (pdfContext, null);
            
            if(foregroundColor != null) {
                newStyle.setColor(foregroundColor);
            }
        }
        catch(RuntimeValueException rve) {
            LOG.error("error loading color for renderer: " + getId(), rve);
        }
        
        return newStyle;
    }

    /**
     * Adds "font-style-<name>" and "font-size-<name>" CSS classes. Null or normal settings add
     * nothing, which also keeps the label span optional.
     */
    private void addClasses(Set<String> classes) {
        if (fontStyle != null && fontStyle != FontStyle.normal)
            classes.add("font-style-" + fontStyle);

        if (fontSize != null && fontSize != FontSize.normal)
            classes.add("font-size-" + fontSize);
    }

    private void renderAllPDF(RenderPDFContext pdfContext, @NotNull ImageDetails f_details,
                              @Nullable ImageDetails b_details, String label) {
        try {
            // In a horizontal layout the embed alignment is set only for leftOrTop and
            // rightOrBottom; centerOrMiddle leaves the context's current alignment unchanged.
            if (IconRenderer.Direction.horizontal.equals(direction)) {
                if (TextAlignment.leftOrTop.equals(alignment))
                    pdfContext.setPDFEmbedAlignment(2);
                else if (TextAlignment.rightOrBottom.equals(alignment))
                    pdfContext.setPDFEmbedAlignment(3);
                if (TextPosition.iconThenText.equals(layout)) {
                    renderIconPDF(pdfContext, f_details, b_details);
                    // a space stands in for the margin
                    pdfContext.renderText(margin ? " " : "");
                    renderLabelPDF(pdfContext, label);
                } else {
                    renderLabelPDF(pdfContext, label);
                    pdfContext.renderText(margin ? " " : "");
                    renderIconPDF(pdfContext, f_details, b_details);
                }
            } else {
                // In a vertical layout the current style is cloned, given an alignment and
                // installed on the context, with a new line between icon and label. renderPDFImpl
                // later restores the saved style.
                JCTextStyle textStyle = (JCTextStyle) pdfContext.getPDFTextStyle().clone();
                if (TextAlignment.leftOrTop.equals(alignment))
                    textStyle.setAlignment(2);
                else if (TextAlignment.rightOrBottom.equals(alignment))
                    textStyle.setAlignment(3);
                else
                    textStyle.setAlignment(4);

                pdfContext.setPDFTextStyle(textStyle);

                if (TextPosition.iconThenText.equals(layout)) {
                    renderIconPDF(pdfContext, f_details, b_details);
                    pdfContext.getPDFCurrentFrame().newLine(textStyle);

                    renderLabelPDF(pdfContext, label);
                } else {
                    renderLabelPDF(pdfContext, label);
                    pdfContext.getPDFCurrentFrame().newLine(textStyle);

                    renderIconPDF(pdfContext, f_details, b_details);
                }
            }
        } catch (EndOfFrameException e) {
            LOG.warn("Error rendering: " + id, e);
            String msg = Constants.I18N.getString(pdfContext.getLocale(), "rendererPDFError");
            pdfContext.renderError(msg);
        }
    }

    /**
     * Renders the icon, overlaid on the background image if there is one.
     *
     * @param pdfContext the current rendering context.
     * @param f_details the dominant image (foreground).
     * @param b_details the background image.
     */
    private void renderIconPDF(@NotNull RenderPDFContext pdfContext,
                               @NotNull ImageDetails f_details,
                               @Nullable ImageDetails b_details){
        // Same sizing rule as renderIconHtml. The values serve both as the composite buffer's
        // pixel size and as the embed size in points.
        int width, height;
        if (b_details != null) {
            width = alwaysUseStandardSizes ? b_details.getEffectiveSize() : b_details.getWidth();
            height = alwaysUseStandardSizes ? b_details.getEffectiveSize() : b_details.getHeight();
        } else {
            width = alwaysUseStandardSizes ? f_details.getEffectiveSize() : f_details.getWidth();
            height = alwaysUseStandardSizes ? f_details.getEffectiveSize() : f_details.getHeight();
        }

        // Render imaged icon.
        Image image = getImage(pdfContext, b_details, f_details, width, height, false);
		
        // A null image means loading failed and was already logged; nothing is embedded.
        if (image == null) {
            return;
        }

        JCUnit.Dimension detailsSize = new JCUnit.Dimension(JCUnit.POINTS, width, height);
        try {
            pdfContext.renderEmbedImage(image, detailsSize);
        } catch (ObjectWillNotFitException ownfe) {
            LOG.warn("Error rendering: " + id, ownfe);
            String msg = Constants.I18N.getString(pdfContext.getLocale(), "iconRendererPDFDoesNotFit");
            pdfContext.renderError(msg);
        } catch (EndOfFrameException eofe) {
            LOG.warn("Error rendering: " + id, eofe);
            String msg = Constants.I18N.getString(pdfContext.getLocale(), "rendererPDFError");
            pdfContext.renderError(msg);
        }
    }

    private void renderLabelPDF(RenderPDFContext pdfContext, String label){
        // Empty or null labels produce no PDF text.
        if (StringUtils.isEmpty(label))
            return;

        try {
            pdfContext.renderText(label);
        } catch (EndOfFrameException eofe) {
            LOG.warn("Error rendering: " + id, eofe);
            String msg = Constants.I18N.getString(pdfContext.getLocale(), "rendererPDFError");
            pdfContext.renderError(msg);
        }
    }

    /**
     * Builds a standalone image for export. It always uses the images' own width and height, and
     * loads them completely. It returns null when initialization fails or no foreground image
     * resolves.
     */
    public Image renderIconAsImage(@NotNull RenderContext renderContext, @Nullable Object value) {
            if (!isInitialized() && !initialize(renderContext)) {
                LOG.warn("failed to initialize IconRenderer class: " + getClass());
                return null;
            }

            ImageDetails b_details = getImageDetails(renderContext, "background");
            ImageDetails f_details = getImageDetails(renderContext, "foreground");
            if (f_details == null) {
                f_details = IconUtils.findImage(renderContext, value, size, getDefaultIcon(renderContext));
                if (f_details == null)
                    return null;
            }

            int width, height;
            if (b_details == null) {
                width = f_details.getWidth();
                height = f_details.getHeight();
            } else {
                width = b_details.getWidth();
                height = b_details.getHeight();
            }

            return getImage(renderContext, b_details, f_details, width, height, true);
    }

    /**
     * Without a background, the foreground image is returned as loaded and the width and height
     * arguments are not applied. With a background, both images are composited into a width by
     * height ARGB buffer.
     */
    protected Image getImage(ComponentContext renderContext, ImageDetails bgDetails,
    		@NotNull ImageDetails fgDetails, int width, int height, boolean loadCompletely) {
    	
    	if(bgDetails == null) {
    		String fgImageString = fgDetails.getImageReference().getImageString();
    		try {
                if (loadCompletely)
                    return CustomURLHandler.loadImageUrlCompletely(renderContext, fgImageString);
                else
                    return CustomURLHandler.loadImageUrl(renderContext, fgImageString);
			} catch (IOException ioe) {
				LOG.warn("Icon " + id + ": Error loading foreground image", ioe);
				return null;
			}
    	}
    	
    	// width and height must be positive here, because the BufferedImage constructor rejects
    	// zero or negative sizes.
    	BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics g;
        
        // Load background image.
        String bgImageString = bgDetails.getImageReference().getImageString();
        Image bgImage;
		try {
            // AWT Image.getWidth(null) returns -1 until the size is known, so the scale step below
            // relies on both images being fully loaded.
            bgImage = CustomURLHandler.loadImageUrlCompletely(renderContext, bgImageString);
		} catch (IOException ioe) {
			LOG.warn("Icon " + id + ": Error loading background image", ioe);
			return null;
		}

        // Load foreground image.
        String fgImageString = fgDetails.getImageReference().getImageString();
        Image fgImage;
		try {
            fgImage = CustomURLHandler.loadImageUrlCompletely(renderContext, fgImageString);
		} catch (IOException ioe) {
			LOG.warn("Icon " + id + ": Error loading foreground image", ioe);
			return null;
		}

        // If both loads return null, the warning is logged and the fully transparent buffer is
        // still returned.
        if ((bgImage == null) && (fgImage == null)) {
            LOG.warn("Icon " + id + ": Image is null");
        }

        // The background is drawn first so the foreground lands on top. Each layer gets its own
        // Graphics, so one layer's scale does not carry into the next.
        if (bgImage != null) {
            // Draw background image to buffered image.
        	g = image.getGraphics();

            int bw = bgImage.getWidth(null);
            int bh = bgImage.getHeight(null);
            // Each layer is scaled independently on both axes to fill the buffer. Example: a 16x16
            // image in a 32x24 buffer gets scale factors 2.0 and 1.5.
            if (bw != width || bh != height) {
            	((Graphics2D)g).scale((double) width / bw, (double) height / bh);
            }
            g.drawImage(bgImage, 0, 0, null);
            g.dispose();
        }

        if (fgImage != null) {
            // Draw foreground image to buffered image.
        	g = image.getGraphics();

            int fw = fgImage.getWidth(null);
            int fh = fgImage.getHeight(null);
            if (fw != width || fh != height) {
            	((Graphics2D)g).scale((double) width / fw, (double) height / fh);
            }
            g.drawImage(fgImage, 0, 0, null);
            g.dispose();
        }
        
        return image;
    }

    @NotNull
    private String getNullText(@NotNull ComponentContext componentContext, @Nullable Object value, @Nullable RenderConfig renderConfig) {
        // Falls back to an empty string so callers always receive non-null text.
        if (nullRenderer != null)
            return nullRenderer.getRenderedText(componentContext, value, renderConfig);
        return "";
    }

    private void renderNull(RenderContext renderContext, Appendable out, Object value) throws IOException {
        if (nullRenderer != null)
            nullRenderer.renderHTML(renderContext, out, value);
    }

    private void renderNullPDF(RenderPDFContext pdfContext, Object value) throws IOException {
        if (nullRenderer != null)
            nullRenderer.renderPDF(pdfContext, value);
    }

    @Nullable
    private ImageDetails getImageDetails(@NotNull ComponentContext componentContext, String propertyName) {
        if (overlayCDO != null) {
            DataPoint dp = PropertyAccessor.getDataPoint(componentContext, overlayCDO, propertyName);

            if (!dp.isNull()) {
                if (dp.getException() == null)
                    return IconUtils.getImageDetails(dp, componentContext, size);
            }
        }
        return null;
    }

    @Nullable
    private static String getLabel(@NotNull ComponentContext componentContext, @NotNull ConfigDataObject rootConfig, @NotNull ImageDetails details, boolean html) throws IOException {
        String label = null;

        Object labelObj = rootConfig.get(LABEL_PROPERTY);

        if (labelObj != null) {

            if (labelObj instanceof RuntimeValue) {
                DataPoint labelValueDP = ((RuntimeValue) labelObj).getDataPoint(componentContext);

                // On an evaluation error the problem is logged and the label stays null, so the
                // image's own label text is used.
                if (labelValueDP.getException() != null) {
                    LOG.warn("problems evaluating label property", labelValueDP.getException());
                } else if (html) {
                    StringBuilder sb = new StringBuilder(64);
                    labelValueDP.renderHTML((RenderContext) componentContext, sb);
                    label = sb.toString();
                } else {
                    label = labelValueDP.getRenderedText(componentContext);
                }
            } else
                label = ConversionUtils.convertToString(labelObj);
        }

        // Empty and null labels both fall back. Example: with no label property and image label
        // text "Warning", the result is "Warning".
        if (StringUtils.isEmpty(label))
            label = details.getLabelText();
        return label;
    }
}

/*
 * Renders and saves the editor for one page decoration band: header, body or footer. The
 * constructor maps the decoration's id to a position digit, and every control name is built from
 * that digit. render reads text and images from the view configuration, which is shared through
 * the config field. For the body it writes three centred text areas. For the header or footer it
 * writes a table with a row of text areas and image holders, plus a row of hidden per-image size
 * editors; the order of the two rows depends on the position. changeViewConfig reads the submitted
 * fields back under the same names and writes them into that configuration.
 */
package com.raldaro.wcf.components.portal.components;

import com.raldaro.wcf.components.pagedecoration.PageDecoration;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.UserAgent;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.ContextRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.I18nRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.StringRuntimeValue;
import com.raldaro.wcf.core.theme.CustomURLHandler;
import com.raldaro.wcf.core.types.ImageReference;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.AbstractContainer;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.pdf.PaperUnit;
import com.raldaro.wcf.portal.pdf.ReportEnums;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Custom editor for page decoration component.
 */
public class PageDecorationEditor extends AbstractContainer {

    /**
     * The editor type - page decoration editor type.
     */
    public static final String ID = "wcf.pageDecorationEditor";

    /**
     * The default paper units.
     */
    public static final PaperUnit SIMPLE_PAPER_UNITS[] = {
            PaperUnit.points,
            PaperUnit.inches,
            PaperUnit.centimetres
    };

    /**
     * Positions field mapped onto the actual JS value.
     */
    public static final String POSITION[][] = {
            { "header", "1" },
            { "body", "2" },
            { "footer", "3" }
    };

    private static final Log LOG = LogFactory.getLog(PageDecorationEditor.class);
    private static final String EMPTY = "/images/transparent.png";
    /**
     * Matches a brace-wrapped decimal index such as {0} or {12}; replaceParams uses it to find
     * parameter slots in stored text.
     */
    private final Pattern paramPattern = Pattern.compile("\\{[0-9]+\\}");
    /**
     * These prefixes are joined with the position digit and a column digit (1 left, 2 centre, 3
     * right) to form element names, so the header's left text area is named textField_11. The save
     * action reads parameters back under the same names.
     */
    private static final String IMAGE = "image_";
    private static final String IMAGE_FIELD = "imageField_";
    private static final String IMAGE_EDITOR = "imageEditor_";
    private static final String TEXT_FIELD = "textField_";

    private PageDecoration pageDecoration;
    private ConfigDataObject config;
    /**
     * Stays "1", the header value, when the decoration id matches no POSITION entry.
     */
    private String position = "1";
    private final Module module;

    /**
     * Create page decoration report editor.
     *
     * @param parentPath - the component path.
     * @param pageDecoration - the decoration component.
     * @param module - the current module.
     */
    public PageDecorationEditor(@NotNull final String parentPath, @NotNull final PageDecoration pageDecoration,
                                @NotNull final Module module) {
        super(ID, parentPath);
        this.module = module;

        // Compares the decoration id with the first column of POSITION and keeps the matching
        // digit, so a footer decoration gives "3".
        for (final String[] positionEntry : POSITION) {
            if (pageDecoration.getId().equals(positionEntry[0])) {
                position = positionEntry[1];
            }
        }

        this.pageDecoration = pageDecoration;
        // render reads this configuration object and changeViewConfig writes into it through
        // config.set.
        this.config = pageDecoration.getView().getConfiguration();
    }

    /** {@inheritDoc} */
    @Override
    public void render(@NotNull RenderContext renderContext) throws IOException {

        // Image properties...
        final String leftImgStr = getImageProperty(config, "left-image");
        final String rightImgStr = getImageProperty(config, "right-image");

        final Writer out = renderContext.getOut();

        out.append("<div class=\"decorationEditor\">");

        // The body position ("2") has no image editors: it writes three stacked centred text areas
        // and returns before any table markup.
        if (position.equals(POSITION[1][1])) {

            out.append("<div style=\"text-align: center\">");

            // Each pass picks a column and a width: i=1 gives left, heading1, 250+200=450px; i=2
            // gives center, heading4, 350px; i=3 keeps the defaults right, no class, 250px.
            for (int i = 1; i < 4; i++) {
                String propName = "right";
                String clsName = "";
                int w = 250;
                switch (i) {
                    case 1:
                        propName = "left";
                        clsName = "heading1";
                        w += 200;
                        break;
                    case 2:
                        propName = "center";
                        clsName = "heading4";
                        w += 100;
                        break;
                    default:
                        break;
                }

                // The row count is i+1, so the three areas get 2, 3 and 4 rows.
                renderTextArea(out, TEXT_FIELD + position + String.valueOf(i),
                               getTextProperty(renderContext, config, propName), clsName,
                               String.valueOf(i + 1), String.valueOf(w));
            }

            // Closes both the centring div and the outer decorationEditor div, because the early
            // return skips the closing markup at the end of the method.
            out.append("</div></div>");
            return;
        }

        // Header and footer use the same two rows in mirrored order: text row first for the header
        // ("north"), image editor row first for the footer ("south").
        out.append("<table style=\"border-collapse: collapse;\" class=\"");
        if (position.equals(POSITION[0][1])) {
            out.append("north\">");

            renderTextAreaRow(renderContext, leftImgStr, rightImgStr);

            renderImageEditorRow(renderContext, leftImgStr, rightImgStr);
        } else if (position.equals(POSITION[2][1])) {
            out.append("south\">");

            renderImageEditorRow(renderContext, leftImgStr, rightImgStr);

            renderTextAreaRow(renderContext, leftImgStr, rightImgStr);
        }

        out.append("</table></div>");
    }

    /**
     * Writes the row that holds the hidden image editors for the left and right images. The centre
     * column gets only a label, because the centre has no image.
     */
    private void renderImageEditorRow(@NotNull final RenderContext renderContext,
                                      @Nullable final String leftImgStr, @Nullable final String rightImgStr)
            throws IOException {
        final Writer out = renderContext.getOut();
        final Locale locale = renderContext.getLocale();

        // colspan 2 + 1 + colspan 2 spans the five cells of the text row: left image, three text
        // areas, right image.
        out.append("<tr><td class=\"column\" colspan=\"2\">");
        renderImageEditor(renderContext, IMAGE_EDITOR + position + "1", leftImgStr, "left-image-size");
        out.append("<div class=\"columnText\">")
                .append(Constants.I18N.getHtmlString(locale, "left"))
                .append("</div>")
                .append("</td><td class=\"column\"><div class=\"columnText\">")
                .append(Constants.I18N.getHtmlString(locale, "center"))
                .append("</div></td>")
                .append("<td class=\"column\" colspan=\"2\">");
        renderImageEditor(renderContext, IMAGE_EDITOR + position + "3", rightImgStr, "right-image-size");
        out.append("<div class=\"columnText\">")
                .append(Constants.I18N.getHtmlString(locale, "right"))
                .append("</div>")
                .append("</td></tr>");
    }

    /**
     * Writes the text row: a left image holder, the left, centre and right text areas, and a right
     * image holder. Each holder carries a hidden field with the image path for the save action.
     */
    private void renderTextAreaRow(@NotNull final RenderContext renderContext,
                                   @Nullable final String leftImgStr, @Nullable final String rightImgStr)
            throws IOException {
        final Writer out = renderContext.getOut();
        final String contextPath = renderContext.getContextPath();

        String imagePath = getImagePath(leftImgStr);

        out.append("<tr><td style=\"vertical-align: top;\">")
                .append("<div style=\"overflow: hidden; padding: 1px; height: 56px;");
        // A real image gets a 54px holder with the imageHolder class. The placeholder image gets a
        // zero-width holder, so nothing shows.
        if (!imagePath.endsWith(EMPTY)) {
            out.append(" width: 54px;\" class=\"imageHolder");
        } else {
            out.append(" width: 0px;");
        }
        out.append("\"><img id=\"").append(IMAGE).append(position).append("1")
            .append("\" src=\"").append(contextPath).append(StringEscapeUtils.escapeHtml(imagePath)).append("\"/>");

        // Sends no value when the placeholder is shown, so the save action clears the stored
        // image.
        RenderUtils.renderHidden(out, IMAGE_FIELD + position + "1", imagePath.endsWith(EMPTY) ? null : imagePath);

        // The text area next to an image narrows from 250px to 193px to leave room for the holder.
        String text_size = "250";
        if (!imagePath.endsWith(EMPTY)) {
            text_size = "193";
        }

        out.append("</div></td><td>");
        renderTextArea(renderContext, TEXT_FIELD + position + "1", getTextProperty(renderContext, config, "left"),
                       text_size, null);
        out.append("</td><td>");
        // From here imagePath holds the right image. The centre area ignores it; it sets the right
        // area's width and the right holder.
        imagePath = getImagePath(rightImgStr);
        renderTextArea(renderContext, TEXT_FIELD + position + "2", getTextProperty(renderContext, config, "center"),
                       "250", "center");
        out.append("</td><td>");
        if (imagePath.endsWith(EMPTY)) {
            text_size = "250";
        } else {
            text_size = "193";
        }
        renderTextArea(renderContext, TEXT_FIELD + position + "3", getTextProperty(renderContext, config, "right"),
                       text_size, "right");
        out.append("</td><td style=\"vertical-align: top; text-align: right\">")
                .append("<div style=\"overflow: hidden; padding: 1px; height: 56px;");
        if (!imagePath.endsWith(EMPTY)) {
            out.append(" width: 54px;\" class=\"imageHolder");
        } else {
            out.append(" width: 0px;");
        }
        out.append("\"><img id=\"").append(IMAGE).append(position).append("3")
                .append("\" src=\"").append(contextPath).append(StringEscapeUtils.escapeHtml(imagePath)).append("\"/>");
        RenderUtils.renderHidden(out, IMAGE_FIELD + position + "3", imagePath.endsWith(EMPTY) ? null : imagePath);
        out.append("</div></td></tr>");
    }

    /**
     * Writes a hidden table for one image with remove and replace buttons, an auto-size checkbox,
     * a keep-proportion checkbox, width and height inputs and a unit list. Values come from the
     * stored size object under imgSizePropName. When no usable width is stored, the image's
     * natural size is used.
     */
    private void renderImageEditor(@NotNull RenderContext renderContext, @NotNull String name, @Nullable String imgStr,
                                   @NotNull String imgSizePropName)
            throws IOException {
        final Writer out = renderContext.getOut();
        final Locale locale = renderContext.getLocale();
        final String contextPath = renderContext.getContextPath();
        final String themePath = renderContext.getTheme().getRequestUrl();
        final String imageExt = renderContext.getUserAgent().getImageExt();
        double width = -1,
               height = -1;
        PaperUnit unit = PaperUnit.points;
        boolean prop = true, autoSize = true;

        // With no image string, every control keeps its default: auto-size and proportional
        // checked, empty width and height.
        if (!StringUtils.isEmpty(imgStr)) {
            assert imgStr != null : "imgStr should not be null";

            // Reads autoSize, width, height, units and proportional only when the size object
            // exists; otherwise the defaults above stay.
            final ConfigDataObject imgSize = config.getDataObject(imgSizePropName);
            if (imgSize != null) {
                autoSize = imgSize.getBoolean("autoSize");
                width = imgSize.getDouble("width");
                height = imgSize.getDouble("height");
                unit = (PaperUnit) imgSize.get("units");
                prop = imgSize.getBoolean("proportional");
            }

            // Guards against a size object that has no stored unit.
            if (unit == null) {
                unit = PaperUnit.points;
            }

            // A width of zero or less means none was set, so the image is loaded and its pixel
            // size is used, with points as the unit and proportions kept. If loading fails, the
            // width stays at or below zero and the inputs stay empty.
            if (width <= 0) {
                final ImageIcon icon = loadImageIcon(renderContext, imgStr);
                if (icon != null) {
                    height = icon.getIconHeight();
                    width = icon.getIconWidth();
                    prop = true;
                    unit = PaperUnit.points;
                }
            }
        }

        // Get the pixel size
        String newWidth = null, newHeight = null;
        // Both inputs are shown in points and rounded. Converting points to points leaves the
        // values unchanged, so an icon of 120 by 80 fills the inputs with "120" and "80". Height
        // is converted whenever width is positive.
        if (width > 0) {
            newWidth = String.valueOf(Math.round(unit.getMeasure(width).getAs(PaperUnit.points.getUnit())));
            newHeight = String.valueOf(Math.round(unit.getMeasure(height).getAs(PaperUnit.points.getUnit())));
        }

        // The table's id is the editor name, such as imageEditor_11, and it starts hidden.
        out.append("<table id=\"").append(name).append("\" class=\"imageEditor\"")
                .append(" style=\"display: none;\">" + "<tr><td>");

        /** Render the editor toolbar **/
        out.append("<div class=\"toolbar\">");
        RenderUtils.renderToolbarButton(out, contextPath, themePath, Constants.I18N, locale, "toolbar/remove", imageExt,
                                        "remove", "remove", true, false);
        out.append("<span class=\"separator\"></span>");

        RenderUtils.renderToolbarButton(out, contextPath, themePath, Constants.I18N, locale, "toolbar/replace",
                                        imageExt, "replace", "replace", true, false);

        out.append("</div></td></tr><tr><td>");

        /** Image size options. **/
        out.append("<table");

        // Extra margin for IE only.
        if (renderContext.getUserAgent().getType() == UserAgent.Type.ie) {
            out.append(" style=\"margin: 2px\"");
        }

        out.append("><tr>")
                .append("<td colspan=\"3\">")
                .append(Constants.I18N.getHtmlString(locale, "autoSize")).append("</td><td>");

        // The auto-size box passes false in the slot where the controls below pass autoSize. The
        // proportion, width, height and unit controls therefore follow the auto-size state.
        RenderUtils.renderCheckbox(out, name + "_autoSize", null, autoSize, false, (String[][]) null);

        out.append("</td></tr><tr><td colspan=\"3\">")
                .append(Constants.I18N.getHtmlString(locale, "keepProportion")).append("</td><td>");

        // The submitted _prop parameter is present only when this box is checked, which
        // setSizeProperties relies on.
        RenderUtils.renderCheckbox(out, name + "_prop", null, prop, autoSize, (String[][]) null);

        out.append("</td></tr>")
           .append("<tr><td width=\"15%\">")
           .append(Constants.I18N.getHtmlString(locale, "width")).append("</td><td width=\"10%\">");

        // The _width, _height and _unit names here are the ones setSizeProperties reads back under
        // the same prefix.
        RenderUtils.renderTextInput(out, name + "_width", "3", newWidth, autoSize, (String[][]) null);

        out.append("</td><td width=\"15%\">")
                .append(Constants.I18N.getHtmlString(locale, "height"))
                .append("</td><td>");

        RenderUtils.renderTextInput(out, name + "_height", "3", newHeight, autoSize, (String[][]) null);
        out.append("</td><td>");

        // The unit list shows points, the first simple unit, regardless of the stored unit, to
        // match the point values in the inputs.
        RenderUtils.renderSelect(out, this.pageDecoration.getI18n(), locale, name + "_unit", null,
                                 PageDecorationEditor.SIMPLE_PAPER_UNITS[0],
                                 PageDecorationEditor.SIMPLE_PAPER_UNITS, autoSize, (String[][]) null);

        out.append("</td></tr></table>")
                .append("</td></tr></table>");
    }

    // Writes the macro options to the script output.
    protected void renderOptions(@NotNull RenderContext renderContext) throws IOException {
        final Writer scriptOut = renderContext.getScriptOut();

        scriptOut.append("macro: [");

        int i = 0;
        // Writes one ['key','token'] pair per macro constant, with a comma before every pair but
        // the first, giving for example macro: [['a','x'],['b','y']]. With no constants the output
        // is macro: []. Only the token is escaped for a JavaScript string.
        for (final ReportEnums.MACRO m : ReportEnums.MACRO.values()) {

            if (i != 0) {
                scriptOut.append(',');
            }

            scriptOut.append("['").append(m.getKey()).append("','")
                    .append(StringEscapeUtils.escapeJavaScript(m.getToken()))
                    .append("']");
            i++;
        }

        scriptOut.append("]");
    }

    // Writes the field validators to the script output.
    protected void renderValidators(@NotNull RenderContext renderContext) throws IOException {
        renderContext.getScriptOut().append("height: [new ValidateRequired(), new ValidatePositiveInteger()]");
    }

    // Stores the submitted images, sizes and texts in the view configuration.
    @ProcessAction("saveConfig")
    public void changeViewConfig(@NotNull ActionContext actionContext) {
        // The images come from the hidden fields in the text row, under column digits 1 and 3.
        // createImageReference turns an empty value, or the placeholder path, into null, which
        // clears the stored image.
        Object field_val = createImageReference(actionContext.getParameter(IMAGE_FIELD + position + "1"));
        config.set("left-image", field_val);
        // Stores the size object under the same editor name prefix that renderImageEditor used for
        // the controls.
        setSizeProperties(actionContext, config, "left-image-size", IMAGE_EDITOR + position + "1");
        field_val = createImageReference(actionContext.getParameter(IMAGE_FIELD + position + "3"));
        config.set("right-image", field_val);
        setSizeProperties(actionContext, config, "right-image-size", IMAGE_EDITOR + position + "3");

        // Text Fields
        field_val = PageDecoration.processTextMarkers(actionContext.getParameter(TEXT_FIELD + position + "1"), this.module);
        // Each text area's content goes through PageDecoration.processTextMarkers with the module
        // before it is stored.
        config.set("left", field_val);
        field_val = PageDecoration.processTextMarkers(actionContext.getParameter(TEXT_FIELD + position + "2"), this.module);
        config.set("center", field_val);
        field_val = PageDecoration.processTextMarkers(actionContext.getParameter(TEXT_FIELD + position + "3"), this.module);
        config.set("right", field_val);
    }

    // Gets text content from a configuration placeholder.
    private String getTextProperty(@NotNull RenderContext renderContext, @NotNull ConfigDataObject viewConfig,
                                   @NotNull String propertyName) {
        // Turns a stored text value back into editable text. A plain String is returned as is. A
        // StringRuntimeValue or I18nRuntimeValue has its {n} slots replaced with macro tokens. A
        // lone ContextRuntimeValue becomes its macro token. Any other type is logged and gives
        // null, so the text area is empty.
        final Object val = viewConfig.get(propertyName);
        if (val == null) {
            return null;
        }
        if (val instanceof String) {
            return (String) val;
        }

        if (val instanceof StringRuntimeValue) {
            final StringRuntimeValue srv = (StringRuntimeValue) val;
            final List<?> params = srv.getParameters();
            final String base_val = srv.getValue();
            return replaceParams(base_val, params);
        }

        if (val instanceof I18nRuntimeValue) {
            final I18nRuntimeValue rv = (I18nRuntimeValue) val;
            // Looks up the i18n key in the render locale before substituting parameters, so the
            // text area shows the translated text.
            final String base = ModuleManager.getString(rv.getKey(), renderContext.getLocale());
            final List<?> params = rv.getParameters();
            return replaceParams(base, params);
        }

        if (val instanceof ContextRuntimeValue) {
            return getTokenMarker(val);
        }

        LOG.warn("Unknown content in property " + propertyName + ": " + val);
        return null;
    }

    // Replaces text parameter markers {0} with macro tokens.
    private String replaceParams(final String base, @NotNull final List<?> params) {
        // With no parameters the text is returned unchanged, including any {n} slots it contains.
        if (params.isEmpty()) {
            return base;
        }
        int last_end = 0;
        final StringBuilder sb = new StringBuilder(256);
        // For example, "A{0}B" with one context parameter: the match spans offsets 1 to 4, "A" is
        // copied, substring(2, 3) gives index 0, the token for parameter 0 is appended, and then
        // "B" is copied after the loop.
        final Matcher match = paramPattern.matcher(base);
        while (match.find()) {
            int start = match.start();
            if (last_end < start) {
                sb.append(base.substring(last_end, start));
            }
            last_end = match.end();

            // Strips the braces to get the index; List.get throws when the index is outside the
            // parameter list.
            final int index = Integer.parseInt(base.substring(start + 1, last_end - 1));
            final String marker = getTokenMarker(params.get(index));
            // A slot whose parameter is not a context value, or whose key names no macro, is
            // dropped from the output.
            if (marker != null) {
                sb.append(marker);
            }
        }
        if (last_end < base.length()) {
            sb.append(base.substring(last_end));
        }

        return sb.toString();
    }

    // Gets marker for context parameter tokens.
    @Nullable
    private static String getTokenMarker(final Object param) {
        // Only context values map to macros; for anything else the caller drops the slot.
        if (!(param instanceof ContextRuntimeValue)) {
            return null;
        }

        final ContextRuntimeValue crv = (ContextRuntimeValue) param;
        final String inputKey = crv.getInputKey();

        ReportEnums.MACRO macro;
        try {
            // Enum.valueOf throws IllegalArgumentException for an input key that matches no MACRO
            // constant; that case is caught and gives null.
            macro = ReportEnums.MACRO.valueOf(inputKey);
        } catch (IllegalArgumentException e) {
            macro = null;
        }
        return macro != null ? macro.getToken() : null;
    }

    // Basic text - convert to image reference if possible.
    @Nullable
    private static Object createImageReference(@Nullable final String text) {
        if (StringUtils.isEmpty(text)) {
            return null;
        }
        assert text != null;
        // A path ending in the placeholder image means no image was chosen.
        if (text.endsWith(EMPTY)) {
            return null;
        }

        // Only text that starts with WCFMODULE or WCFTHEME is wrapped as an ImageReference; other
        // text is stored as a plain string.
        if (!text.startsWith("WCFMODULE") && !text.startsWith("WCFTHEME")) {
            return text;
        }

        return new ImageReference(text);
    }

    private static void setSizeProperties(@NotNull ComponentContext componentContext,
                                          @NotNull ConfigDataObject viewConfig, @NotNull String propName,
                                          @NotNull String prefix) {
        // Creates the size object if needed, so autoSize is always written.
        final ConfigDataObject sizeConfig = viewConfig.getOrCreate(propName);

        // The checkbox parameter is present only when the box is checked, so its mere presence
        // means auto-size. When auto-size is on, the stored width, height, units and proportional
        // values are kept.
        final boolean autoImageSize = componentContext.getParameter(prefix + "_autoSize") != null;
        sizeConfig.set("autoSize", autoImageSize);

        if (!autoImageSize) {
            final String imgWidth = StringUtils.trimToNull(componentContext.getParameter(prefix + "_width"));
            // A blank input stores null; non-numeric text makes Double.parseDouble throw
            // NumberFormatException.
            final Double width = imgWidth == null ? null : Double.parseDouble(imgWidth);

            final String imgHeight = StringUtils.trimToNull(componentContext.getParameter(prefix + "_height"));
            final Double height = imgHeight == null ? null : Double.parseDouble(imgHeight);

            final String unit = StringUtils.trimToNull(componentContext.getParameter(prefix + "_unit"));
            // The unit must be a PaperUnit constant name; other text makes valueOf throw
            // IllegalArgumentException. A blank unit leaves the stored unit as it was.
            final PaperUnit units_obj = unit == null ? null : PaperUnit.valueOf(unit);

            final Boolean isProportion = componentContext.getParameter(prefix + "_prop") != null;

            sizeConfig.set("width", width);
            sizeConfig.set("height", height);
            if (units_obj != null) {
                sizeConfig.set("units", units_obj);
            }
            sizeConfig.set("proportional", isProportion);
        }
    }

    // Common routine for rendering text areas.
    private static void renderTextArea(@NotNull RenderContext renderContext, @NotNull String name, @Nullable String text,
                                       @NotNull String width, @Nullable String alignment)
            throws IOException {
        // Writes a text area for the header or footer row. Its id is the name prefixed with
        // input_, and the stored text is HTML-escaped.
        final Writer out = renderContext.getOut();
        out.append("<textarea name=\"").append(name)
                .append("\" id=\"").append("input_").append(name).append("\" rows=\"").
                append(renderContext.getUserAgent().getType() == UserAgent.Type.gecko ? "3" : "4")
                .append("\" style=\"width: ").append(width).append("px");

        if (alignment != null) {
            out.append("; text-align: ").append(alignment);
        }

        out.append("; resize: none;\">");
        if (text != null) {
            out.append(StringEscapeUtils.escapeHtml(text));
        }
        out.append("</textarea>");
    }

    /**
     * Gets the image string source from an image property placeholder.
     */
    private static String getImageProperty(@NotNull ConfigDataObject viewConfig, @NotNull String property) {
        // Returns the image string of an ImageReference, or a plain string as is. Any other stored
        // type is logged and gives null, and getImagePath then turns that null into the
        // placeholder.
        final Object val = viewConfig.get(property);
        if (val == null) {
            return null;
        }

        if (val instanceof ImageReference) {
            return ((ImageReference) val).getImageString();
        }
        if (val instanceof String) {
            return (String) val;
        }

        LOG.warn("Unknown content in property " + property + ": " + val);

        return null;
    }

    // Loads the image at the given path as an icon.
    private static ImageIcon loadImageIcon(@NotNull RenderContext renderContext, @NotNull String imgPath) throws IOException {
        ImageIcon icon = null;
        InputStream istream = null;

        try {
            // Opens the path through CustomURLHandler with the render context. If the stream is
            // null, the method returns null without loading.
            istream = CustomURLHandler.openUrl(renderContext, imgPath);
            if (istream != null) {
                // Reads the whole stream and builds the icon from the bytes, so the icon reports
                // the image's pixel width and height.
                byte[] imageBytes = IOUtils.toByteArray(istream);
                icon = new ImageIcon(imageBytes);
            }
        } catch (IOException ioe) {
            // A read failure is logged and the method returns null, which leaves the size inputs
            // empty.
            LOG.warn("Unable to load image " + imgPath + ".", ioe);
        } finally {
            IOUtils.closeQuietly(istream);
        }

        return icon;
    }

    // Gets the path of the image if specified or points to the 'empty' image.
    @NotNull
    private static String getImagePath(@Nullable Object value) {
        // Falls back to the placeholder path for null or any value that is neither an
        // ImageReference nor a String, so callers never get null.
        String imgPath = EMPTY;
        if (value instanceof ImageReference) {
            imgPath = ((ImageReference) value).getImageString();
        } else if (value instanceof String) {
            imgPath = (String) value;
        }

        return imgPath;
    }

    // Common routine for writing out text areas.
    private static void renderTextArea(@NotNull Writer out, @NotNull String name, @Nullable String text,
                                       @NotNull String className, @NotNull String rows, @NotNull String width)
            throws IOException {
        // Writes a body text area: it has a 10px margin wrapper, its text is always centred, and
        // its row count and width come from the caller.
        out.append("<div style=\"margin: 10px\">");
        out.append("<textarea name=\"").append(name)
                .append("\" id=\"").append("input_").append(name).append("\" rows=\"").append(rows)
                .append("\" style=\"width: ").append(width)
                .append("px; text-align: center; resize: none;\" class=\"").append(className).append("\">");
        if (text != null) {
            out.append(StringEscapeUtils.escapeHtml(text));
        }
        out.append("</textarea>");
        out.append("</div>");
    }
}

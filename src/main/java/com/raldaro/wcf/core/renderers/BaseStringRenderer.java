/*
 * Turns values into text for string-style renderers, producing HTML spans for pages and styled
 * text for PDF output. setPropertiesFromTreeConfigRoot fills the truncation, break, newline and
 * ellipsis fields that truncateString, fixWhitespace, outputStyledTextWithClasses and
 * renderTextPDF later read, so it must run before them. renderOneTextElement reduces any value to
 * a String. The HTML helpers count visible characters by skipping tags and treating each entity as
 * one character. Subclasses supply getHtmlOutput and the tooltip rule, and may override the color
 * methods and addClasses, which both the HTML and PDF paths consult.
 */
package com.raldaro.wcf.core.renderers;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderConfig.RenderTooltipRule;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.renderer.RenderConfigImpl;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.theme.ThemeUtils;
import com.raldaro.wcf.core.types.FontSize;
import com.raldaro.wcf.core.types.FontStyle;
import com.raldaro.wcf.core.util.ColorUtils;
import com.raldaro.wcf.jclass.sreport.EndOfFrameException;
import com.raldaro.wcf.jclass.sreport.JCTextStyle;

import java.awt.Color;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseStringRenderer extends BaseRenderer {

    private static final Log LOG = LogFactory.getLog(BaseStringRenderer.class);

    /**
     * Configuration keys read in setPropertiesFromTreeConfigRoot.
     */
    private static final String MAX_CHARS = "max-chars";
    private static final String MAX_CHARS_NW = "max-chars-no-whitespace";
    private static final String NEW_LINE = "support-newline";
    private static final String ELLIPSIS_POS = "ellipsis-position";
    private static final String ELLIPSIS_SHOWN = "ellipsis-shown";

    /**
     * Chooses where text is cut: left keeps the end, center keeps the start and the end, right
     * keeps the start.
     */
    protected enum EllipsisPosition {
        left, center, right
    }

    /**
     * Maximum number of characters before the text is truncated, or UNSET
     * to disable truncation.
     */
    protected int maxChars = UNSET;
    /**
     * Length of a run of non-whitespace characters after which fixWhitespace inserts a break
     * point.
     */
    protected int maxCharsNoWhitespace;
    protected EllipsisPosition ellipsisPosition;
    /**
     * When false, truncateString marks the cut with a single space instead of an ellipsis.
     */
    protected boolean ellipsisShown;
    protected boolean noWrap;
    /**
     * When true, each "\n" becomes <br/> in HTML and a new line in PDF.
     */
    protected boolean supportNewline;

    /**
     * Marks maxChars as absent, in which case shouldTruncate never truncates.
     */
    protected static final int UNSET = -1;
    protected static final String FONT_SIZE = "font-size";
    protected static final String FONT_STYLE = "font-style";


    @Override
    protected void setPropertiesFromTreeConfigRoot(@NotNull ComponentContext componentContext, @NotNull ConfigDataObject rootConfig) {
        // max-chars
        if (rootConfig.isSet(MAX_CHARS)) {
            // max-chars is read only when set, so an absent key leaves truncation off. The keys
            // below are read without an isSet check.
            maxChars = rootConfig.getInt(MAX_CHARS);
        } else {
            maxChars = UNSET;
        }

        maxCharsNoWhitespace = rootConfig.getInt(MAX_CHARS_NW);

        supportNewline = rootConfig.getBoolean(NEW_LINE);

        ellipsisPosition = rootConfig.getEnumValue(ELLIPSIS_POS, EllipsisPosition.class);
        ellipsisShown = rootConfig.getBoolean(ELLIPSIS_SHOWN);
    }


    @NotNull
    protected String renderOneTextElement(@Nullable Object value, @NotNull ComponentContext componentContext) {
        String sValue;
        // A DataPoint is unwrapped first so that its value goes through the same String, null and
        // other-type checks below.
        if (value instanceof DataPoint) {
            value = ((DataPoint) value).getValue(componentContext);
        }
        if (value instanceof String) {
            sValue = (String) value;
        }
        else if (value == null) {
            // Null renders as the empty string and is only logged at debug level.
            sValue = "";
            if (LOG.isDebugEnabled()) {
                LOG.debug("Value to be formatted in " +
                        "AbstractStringRenderer.getRenderedText() with renderer ID '" + getRendererDisplayName() +
                        "' is null");
            }
        }
        else {
            // Other types fall back to toString() with a warning, so an Integer 5 becomes "5".
            sValue = value.toString();
            if (LOG.isWarnEnabled()) {
                LOG.warn("Value to be formatted in " +
                        "AbstractStringRenderer.getRenderedText() with renderer: '" + getRendererDisplayName() +
                        "' is not a String, but rather a " + value.getClass().getName());
            }
        }

        return sValue;
    }

    @Nullable
    public Color getBackgroundColor(@NotNull ComponentContext componentContext, @Nullable Object value) throws RuntimeValueException {
        // Null means no color, and both the HTML and PDF paths then leave the color out.
        // Subclasses override this to add one.
        return null;
    }

    @Nullable
    public Color getForegroundColor(@NotNull ComponentContext componentContext, @Nullable Object value) throws RuntimeValueException {
        return null;
    }
    
    protected boolean shouldTruncate(@Nullable RenderConfig renderConfig) {
        boolean truncate;
        // Truncation needs a configured maxChars and either no render config or one that allows
        // truncating text.
        if (maxChars == UNSET) {
            truncate = false;
        } else if (renderConfig == null || renderConfig.canTruncateText()) {
            truncate = true;
        } else {
            truncate = false;
        }
        return truncate;
    }

    /**
     * Renders the HTML for a value. outputStyledTextWithClasses calls it again with an onlytooltip
     * config to build the tooltip text.
     */
    protected abstract String getHtmlOutput(@NotNull RenderContext renderContext, @Nullable RenderConfig renderConfig, @NotNull String valueText) throws IOException;


    /**
     * Inserts a break point after every maxCharsNoWhitespace non-whitespace characters so long
     * words can wrap. An entity such as "&amp;" counts as one character and is never split. With a
     * limit of 4, "abcdefgh" becomes "abcd<wbr/>efgh". Returns the input itself when no break is
     * needed.
     */
    @NotNull
    protected String fixWhitespace(@NotNull String htmlString, boolean supportZWS) {

        // Stays null until the first break, so input needing no break is returned as is without
        // copying.
        StringBuilder result = null;
        // True between an '&' and the ';' that ends the entity.
        boolean in_char = false;

        int numNoWhitespace = 0;
        // Start of the part of htmlString not yet copied to result.
        int lastProccedIndex = 0;
        for (int i = 0; i < htmlString.length(); i++) {

            char ch = htmlString.charAt(i);
            if (Character.isWhitespace(ch)) {
                numNoWhitespace = 0;
            } else {

                /*
                 * We have now encountered a meaningful character, check if it
                 * is within a named entity. An entity counts as a single
                 * character.
                 */
                if (in_char) {

                    if (ch == ';') {
                        in_char = false;
                        // Skipping the limit check on ';' means a limit reached at an entity
                        // breaks after the next visible character: with a limit of 2, "x&amp;yz"
                        // becomes "x&amp;y<wbr/>z".
                        continue;
                    }
                }
                else {

                    if (ch == '&') {
                        in_char = true;
                    }
                    // The whole entity is counted once, at its '&'. Tags are not skipped here, so
                    // '<' and '>' count like letters.
                    numNoWhitespace++;
                }

                /*
                 * If the current character is not within an entity (embedded
                 * HTML characters are always unbroken), and the run of
                 * non-whitespace characters has reached the limit, insert the
                 * word break.
                 */
                if (!in_char && numNoWhitespace >= maxCharsNoWhitespace) {

                    String virtualLineBreak;
                    // "&#x200B;" is the zero-width space entity. Otherwise the <wbr/> tag marks
                    // the break point.
                    if (supportZWS) {
                        virtualLineBreak = "&#x200B;";
                    } else {
                        virtualLineBreak = "<wbr/>";
                    }

                    String block = htmlString.substring(lastProccedIndex, i + 1);
                    if (result == null) {
                        // Capacity guess allowing one marker per full run: 8 chars with a limit of
                        // 4 and "<wbr/>" gives 8 + 2*6 = 20. The division needs
                        // maxCharsNoWhitespace to be above zero.
                        int bufferSize = htmlString.length() + (htmlString.length() / maxCharsNoWhitespace) * virtualLineBreak.length();
                        result = new StringBuilder(bufferSize);
                    }
                    result.append(block);
                    lastProccedIndex = i + 1;
                    // No marker is added when the block ends the string, so the output never ends
                    // with a break point.
                    if (htmlString.length() - lastProccedIndex > 0) {
                        result.append(virtualLineBreak);
                    }
                    numNoWhitespace = 0;
                }
            }
        }


        if (result != null) {
            // Appends the tail after the last break, which may be empty.
            String block = htmlString.substring(lastProccedIndex);
            return result.append(block).toString();
        }

        return htmlString;
    }

    @NotNull
    protected String truncateString(@NotNull String text, boolean isHTML) {

        String result = text;
        int length = result.length();

        if (isHTML) {
            // For HTML, length counts visible characters so that tags do not use up the limit.
            length = countHTMLCharacters(result);
        }

        // Text is cut only when it is at least two characters over the limit: with maxChars 10, 11
        // characters stay as they are and 12 are cut.
        if (length > maxChars + 1) {
            String ellipsis;

            // A hidden ellipsis still marks the cut with one space.
            if (!ellipsisShown) {
                ellipsis = " ";
            } else if (isHTML) {
                ellipsis = "&hellip;";
            } else {
                ellipsis = "...";
            }

            StringBuilder builder = new StringBuilder(64);
            switch (ellipsisPosition) {

                case left:
                    // Keeps the last maxChars visible characters: length 12 and maxChars 10 give
                    // left_pos 2, so the ellipsis is followed by the last 10 characters.
                    int left_pos = length - maxChars;
                    if (isHTML) {
                        // Visible positions are mapped to string indexes so that the cut never
                        // splits a tag or an entity.
                        left_pos = findHTMLPosition(result, left_pos);
                    }
                    builder.append(ellipsis);
                    builder.append(result.substring(left_pos));
                    break;

                case center:
                    // Keeps maxChars/2 characters before the ellipsis and the rest after it:
                    // length 12 and maxChars 10 give ellipsisStart 5 and restart 7, so 5 + 5
                    // visible characters remain.
                    int ellipsisStart = (maxChars / 2);
                    int restart = (length - maxChars) + ellipsisStart;
                    if (isHTML) {
                        ellipsisStart = findHTMLPosition(result, ellipsisStart);
                        restart = findHTMLPosition(result, restart);
                    }

                    builder.append(result.substring(0, ellipsisStart));
                    builder.append(ellipsis);
                    builder.append(result.substring(restart));
                    break;

                case right:
                    // Keeps the first maxChars visible characters, then appends the ellipsis.
                    int right_pos = maxChars;
                    if (isHTML) {
                        right_pos = findHTMLPosition(result, right_pos);
                    }
                    builder.append(result.substring(0, right_pos));
                    builder.append(ellipsis);
                    break;
            }

            result = builder.toString();
        }

        return result;
    }


    /*
     * Counts visible characters: an entity like "&gt;" counts as one
     * character, and a tag like "<p>" counts as zero.
     */
    private static int countHTMLCharacters(String htmlString) {
        // For example, "<b>a&gt;b</b>" counts 3.
        int characters = 0;

        boolean in_tag = false;
        boolean in_char = false;

        for (int i = 0; i < htmlString.length(); i++) {

            char ch = htmlString.charAt(i);
            if (in_tag) {

                if (ch == '>') {
                    in_tag = false;
                }
            } else if (in_char) {

                if (ch == ';') {
                    in_char = false;
                }
            } else if (ch == '<') {
                in_tag = true;
            } else if (ch == '&') {
                in_char = true;
                // Entities are counted at the '&', and their remaining characters up to ';' are
                // skipped.
                characters++;
            } else {
                characters++;
            }
        }

        return characters;
    }


    public boolean isNowrap(@Nullable RenderConfig renderConfig) {
        // Wrapping stays on unless a render config exists and explicitly sets no-wrap.
        boolean nowrap  = false;

        if (renderConfig != null) {
            Boolean nowrapBool = renderConfig.isNoWrapText();
            if (nowrapBool != null) {
                nowrap = nowrapBool;
            }
        }

        return nowrap;
    }



    /*
     * Maps a visible character position to an index in the HTML string,
     * skipping tags and treating entities as one character. Stops at the
     * end of the string if it is shorter.
     */
    private static int findHTMLPosition(String htmlString, int position) {

        // For "<b>ab</b>cd" and position 2, the opening tag is skipped and 'a' and 'b' reach the
        // count, so index 5 is returned and substring(0, 5) is "<b>ab".
        int count = htmlString.length();
        int index = 0;
        int location = 0;

        boolean in_tag = false;
        boolean in_char = false;

        // Stops as soon as position is reached, so a tag right after that point is not consumed.
        // Position 0 returns 0.
        while (location < position && index < count) {

            char ch = htmlString.charAt(index);
            if (in_tag) {
                if (ch == '>') {
                    in_tag = false;
                }
            } else if (in_char) {
                if (ch == ';') {
                    in_char = false;
                    // An entity counts when its ';' is read, so the returned index never falls
                    // inside an entity.
                    location++;
                }
            } else if (ch == '<') {
                in_tag = true;
            } else if (ch == '&') {
                in_char = true;
            } else {
                location++;
            }
            index++;
        }

        return index;
    }

    @NotNull
    protected abstract RenderTooltipRule getRenderTooltipRule(@Nullable RenderConfig renderConfig);


    @Override
    protected boolean isNullConfigurationAllowed() {
        // Lets this renderer be used with no configuration.
        return true;
    }

    /**
     * Adds font classes into the caller's classes set, so the set is changed by the call.
     */
    protected String outputStyledTextWithClasses(@NotNull RenderContext renderContext, @Nullable RenderConfig renderConfig, @NotNull Set<String> classes, @NotNull String text, @NotNull String originalText, @Nullable FontSize fontSize, @Nullable FontStyle fontStyle) throws IOException {
        StringBuilder sb = new StringBuilder(256);

        if (fontStyle != null && fontStyle != FontStyle.normal) {
            // Class names join the key and the enum value, giving "font-style-" followed by the
            // style name.
            classes.add(FONT_STYLE + '-' + fontStyle);
        }
        if (fontSize != null && fontSize != FontSize.normal) {
            classes.add(FONT_SIZE + '-' + fontSize);
        }

        StringBuilder styles = new StringBuilder(64);
        Color foregroundColor = null;
        try {
            // Colors are requested with a null value. A RuntimeValueException is logged and that
            // color is left out.
            foregroundColor = getForegroundColor(renderContext, null);
        } catch (RuntimeValueException rve) {
            LOG.error("error loading color for renderer: " + getId(),  rve);
        }
        if (foregroundColor != null) {
            styles.append("color: ");
            styles.append(ColorUtils.fromColor(foregroundColor));
            styles.append("; ");
        }

        Color backgroundColor = null;
        try {
            backgroundColor = getBackgroundColor(renderContext, null);
        } catch (RuntimeValueException rve) {
            LOG.error("error loading background color for renderer: " + getId(),  rve);
        }

        if (backgroundColor != null) {
            styles.append("background-color: ");
            styles.append(ColorUtils.fromColor(backgroundColor));
            styles.append("; ");
            // A background color also gets 2px of horizontal padding.
            styles.append("padding-left: 2px; padding-right: 2px;");
        }

        if (isNowrap(renderConfig)) {
            styles.append(" white-space: nowrap; ");
        }

        RenderTooltipRule rule = getRenderTooltipRule(renderConfig);

        // The span is written only when it carries a class, a style or a tooltip. Otherwise the
        // text is output bare.
        boolean hasSpan = styles.length() > 0 || !classes.isEmpty() || rule == RenderTooltipRule.all;
        if (hasSpan) {
            sb.append("<span");

            if (!classes.isEmpty()) {
                sb.append(" class=\"");
                sb.append(StringUtils.join(classes.iterator(), ' '));
                sb.append("\"");
            }
            if (styles.length() > 0) {
                sb.append(" style=\"");
                sb.append(styles);
                sb.append("\"");
            }

            //  Tooltip handling
            if (rule == RenderTooltipRule.all) {
                sb.append(" onmouseover=\"Tooltip.setupFromText(this, '");
                // The tooltip content is the original text rendered again through getHtmlOutput,
                // under a config whose rule is onlytooltip.
                RenderConfig newConfig = new RenderConfigImpl(renderConfig);
                newConfig.renderTooltip(RenderTooltipRule.onlytooltip);
                String newText = getHtmlOutput(renderContext, newConfig, originalText);
                // Escaping HTML first and JavaScript second lets the markup sit inside a
                // single-quoted script string within a double-quoted attribute.
                String csq = StringEscapeUtils.escapeHtml(newText);
                sb.append(StringEscapeUtils.escapeJavaScript(csq));
                sb.append("')\" ");
            }

            sb.append(">");
        }

        if (StringUtils.isBlank(text)) {
            // Blank or whitespace-only text becomes &nbsp; instead of empty output.
            sb.append("&nbsp;");
        }
        else if (supportNewline && text.contains("\n")) {
            // String.split drops trailing empty strings, so "a\nb" gives "a<br/>b" and "a\n" gives
            // just "a".
            String[] tokens = text.split("\n");
            int i = 1;
            for (String token : tokens) {
                sb.append(token);
                if (i < tokens.length) {
                    sb.append("<br/>");
                }
                i++;
            }
        }
        else {
            sb.append(text);
        }
        if (hasSpan) {
            sb.append("</span>");
        }
        return sb.toString();
    }

    @NotNull
    private String getRendererDisplayName() {
        // Falls back to the id when the renderer definition cannot be found.
        String displayName = id;
        try {
            displayName = ModuleManager.getRenderer(id).getDisplayName();
        } catch (DefinitionNotFoundException e) {
            LOG.warn("Renderer with id '" + id + "' is not found");
        }
        return displayName;
    }

    protected void renderTextPDF(RenderPDFContext pdfContext, Object value) {
        try {
            String stringValue = renderOneTextElement(value, pdfContext);
            // Blank text renders as one space in PDF, matching &nbsp; in HTML.
            if (StringUtils.isBlank(stringValue)) {
                pdfContext.renderText(" ");
            }
            else if (supportNewline && stringValue.contains("\n")) {
                String[] tokens = stringValue.split("\n");
                int i = 1;
                for (String token : tokens) {
                    pdfContext.renderText(token);
                    if (i < tokens.length) {
                        // Each line break starts a new line in the current frame, using the
                        // current text style.
                        pdfContext.getPDFCurrentFrame().newLine(pdfContext.getPDFTextStyle());
                    }
                    i++;
                }
            }
            else {
                pdfContext.renderText(stringValue);
            }
        }
        catch (EndOfFrameException eofe) {
            // The catch is outside the loop, so an end of frame drops the remaining lines after
            // logging.
            LOG.warn("Error rendering text to PDF: \"" + value + "\".", eofe);
        }
    }

    protected void setPDFContext(RenderPDFContext pdfContext, RenderConfig renderConfig, JCTextStyle textStyle, FontSize fontSize, FontStyle fontStyle) {
        Set<String> classes = new HashSet<String>();
        // Subclass classes feed into the PDF style. Only "errorMessage" is acted on here.
        addClasses(classes);

        if (classes.contains("errorMessage")) {
          textStyle = pdfContext.getPublicThemeStyle(textStyle, "errorMessage");
        }
        if (fontStyle != FontStyle.normal) {
            // Palettes are composed onto the style in order: the errorMessage style first, then
            // the font style, then the font size.
            String path = "/theme/style[@name=\"" + FONT_STYLE + "\"]/palette[@name=\"" + fontStyle + "\"]";
            textStyle = ThemeUtils.composeStyle(pdfContext.getTheme(), textStyle, path);
        }
        if (fontSize != FontSize.normal) {
            String path = "/theme/style[@name=\"" + FONT_SIZE + "\"]/palette[@name=\"" + fontSize + "\"]";
            textStyle = ThemeUtils.composeStyle(pdfContext.getTheme(), textStyle, path);
        }

        // Both colors share one try, so a failure on the foreground skips the background too.
        // Colors are applied to the style after the theme palettes.
        try {
            Color foregroundColor = getForegroundColor(pdfContext, null);
            if (foregroundColor != null) {
                textStyle.setColor(foregroundColor);
            }
            Color backgroundColour = getBackgroundColor(pdfContext, null);
            if (backgroundColour != null) {
                textStyle.setBackground(backgroundColour);
            }
        } catch (RuntimeValueException rve) {
            LOG.error("error loading color for renderer: " + getId(),  rve);
        }
        if (isNowrap(renderConfig)) {
            textStyle.setWrapMode(JCTextStyle.WrapMode.NO_WRAP);
        }

        // The finished style is stored on the context last, after every adjustment.
        pdfContext.setPDFTextStyle(textStyle);
    }

    /**
     * Hook that adds nothing by default. setPDFContext calls it to pick up subclass classes.
     */
    protected void addClasses(Set<String> classes) {
    }
}

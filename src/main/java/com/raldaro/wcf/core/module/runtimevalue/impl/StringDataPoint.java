/*
 * Models a string data point that can be a template with numbered {n} markers, where each marker
 * names a parameter data point by its index. When a parameter list is supplied, the constructor
 * runs initAndValidate. That method splits the template into an ordered token list of literal-text
 * data points and the referenced parameters, and logs parse problems as warnings instead of
 * throwing. Each value, text and render method then either defers to BaseDataPoint when there are
 * no parameters, or walks the tokens in order and joins or renders each one. Literal tokens are
 * built without parameters, so they take the BaseDataPoint path themselves.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.component.ExcelContext;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.component.XmlContext;
import com.raldaro.wcf.core.module.renderer.RenderConfigImpl;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.runtimevalue.datapoint.BaseDataPoint;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.core.util.component.ActionRendererUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * String DataPoint.
 */
public class StringDataPoint extends BaseDataPoint<String> {
    /**
     * Matches a whole marker such as {0} or {12}: one or more digits between braces, with the
     * digits in group 1.
     */
    public static final Pattern PARAMETER_PATTERN = Pattern.compile("\\{(\\d+)\\}");
    /**
     * Parameter data points referenced by marker index; null when the string was built without a
     * parameter list.
     */
    protected List<DataPoint> parameters;
    /**
     * Ordered output pieces filled by initAndValidate; a parameter appears once per marker that
     * names it, and the list can be incomplete when parsing returns early on an error.
     */
    protected List<DataPoint> tokens = new ArrayList<DataPoint>();
    /**
     * True only for a non-null, non-empty parameter list, and it selects the token path in every
     * method below.
     */
    protected boolean hasParams;

    private static final Log LOG = LogFactory.getLog(StringDataPoint.class);

    public StringDataPoint(@Nullable final String value, @Nullable List<DataPoint> parameters) {
        this(value, parameters, null);
    }

    /**
     * An empty parameter list still runs validation with a count of zero, so any marker in the
     * value is logged as having no matching parameter, while hasParams stays false and the raw
     * value is used.
     */
    StringDataPoint(@Nullable final String value, @Nullable List<DataPoint> parameters, @Nullable DataRenderer renderer) {
        super(value, renderer);
        this.parameters = parameters;
        if (parameters != null) {
            if (!parameters.isEmpty()) {
                hasParams = true;
            }
            LogBuffer log = new LogBuffer();
            initAndValidate(this, tokens, log, parameters.size());
            for (String error : log.getErrors()) {
                LOG.warn(error);
            }
        }
    }

    /**
     * Used for literal segments through createDataPoint; with no parameter list, hasParams stays
     * false.
     */
    StringDataPoint(@Nullable String value, @Nullable DataRenderer renderer, @Nullable RuntimeValueException exception) {
        super(value, renderer, exception);
    }

    /**
     * With parameters, the value is the joined text of all tokens rather than the raw template.
     */
    @Override
    public Object getValue(@NotNull ComponentContext componentContext) {
        if (!hasParams) {
            return super.getValue(componentContext);
        }
        return getRenderedText(componentContext);
    }

    /**
     * Reports this point's own exception first; otherwise it returns the first exception found
     * among the parameters in list order, or null.
     */
    @Nullable
    @Override
    public RuntimeValueException getException() {
        if (exception != null) {
            return exception;
        } else if (parameters != null) {
            for (DataPoint dp : parameters) {
                RuntimeValueException rve = dp.getException();
                if (rve != null) {
                    return rve;
                }
            }
        }
        return null;
    }

    /**
     * Concatenates each token's rendered text in order; value "Total: {0}" with a parameter
     * rendering "5" gives "Total: 5".
     */
    @NotNull
    @Override
    public String getRenderedText(@NotNull ComponentContext componentContext, @Nullable RenderConfig renderConfig) {
        if (!hasParams) {
            return super.getRenderedText(componentContext, renderConfig);
        }
        StringBuilder sb = new StringBuilder(64);
        for (DataPoint tok : tokens) {
            sb.append(tok.getRenderedText(componentContext, renderConfig));
        }
        return sb.toString();
    }

    @Override
    public void renderExcel(@NotNull ExcelContext excelContext, @Nullable RenderConfig renderConfig, int colspan, int rowspan) {
        if (!hasParams) {
            super.renderExcel(excelContext, renderConfig, colspan, rowspan);
            return;
        }

        // Builds a new RenderConfigImpl, from the caller's config or a default one, and then turns
        // truncation off so the joined cell text is written whole.
        if (renderConfig == null) {
            renderConfig = new RenderConfigImpl();
        } else {
            renderConfig = new RenderConfigImpl(renderConfig);
        }
        renderConfig.truncateText(false);
        StringBuilder sb = new StringBuilder(64);
        for (DataPoint tok : tokens) {
            sb.append(tok.getRenderedText(excelContext, renderConfig));
        }

        // A 1x1 span uses the plain single-cell call, and any larger span uses the spanning
        // overload.
        if (colspan <= 1 && rowspan <= 1) {
            excelContext.addCell(sb.toString());
        } else {
            excelContext.addCell(sb.toString(), colspan, rowspan);
        }
    }

    /**
     * Renders one unspanned cell with no config.
     */
    @Override
    public void renderExcel(@NotNull ExcelContext excelContext) {
        this.renderExcel(excelContext, null, 1, 1);
    }

    @Override
    public void renderXML(@NotNull XmlContext xmlContext) throws IOException {
        if (!hasParams) {
            super.renderXML(xmlContext);
            return;
        }
        for (DataPoint tok : tokens) {
            tok.renderXML(xmlContext);
        }
    }

    @Override
    public void renderHTML(@NotNull RenderContext renderContext, @NotNull Appendable out, @Nullable RenderConfig renderConfig) throws IOException {
        if (!hasParams) {
            super.renderHTML(renderContext, out, renderConfig);
            return;
        }
        // When word breaks are allowed, the virtual-space-break markup goes between tokens only,
        // never after the last one.
        boolean insertWBR = canInsertWBR(renderConfig, getRenderer(renderContext));
        String vsb = null;
        if (insertWBR) {
            vsb = getVirtualSpaceBreak(renderContext);
        }

        for (Iterator<DataPoint> it = tokens.iterator(); it.hasNext();) {
            DataPoint tok = it.next();
            tok.renderHTML(renderContext, out, renderConfig);
            if (vsb != null && it.hasNext()) { // don't add wbr at end of text
                out.append(vsb);
            }
        }
    }

    @Override
    public void renderAJAX(@NotNull final RenderContext renderContext, @Nullable RenderConfig renderConfig) throws IOException {
        if (!hasParams) {
            super.renderAJAX(renderContext, renderConfig);
            return;
        }
        Writer out = renderContext.getOut();
        boolean insertWBR = canInsertWBR(renderConfig, getRenderer(renderContext));

        // One open/close element pair wraps all tokens, while the tokens are rendered with a
        // config whose click and dwell renderers are null, so only the outer element uses the
        // caller's ones.
        ActionRendererUtils.renderOpenElement(renderContext, renderConfig);
        RenderConfig tmp = new RenderConfigImpl(renderConfig).clickRenderer(null).dwellRenderer(null);
        Iterator<DataPoint> it = tokens.iterator();
        String vsb = null;
        if (insertWBR) {
            vsb = getVirtualSpaceBreak(renderContext);
        }
        while (it.hasNext()) {
            DataPoint tok = it.next();
            tok.renderAJAX(renderContext, tmp);
            if (vsb != null && it.hasNext()) {
                out.append(vsb);
            }
        }
        ActionRendererUtils.renderCloseElement(renderContext, renderConfig);
    }

    @Override
    public void renderPDF(@NotNull RenderPDFContext pdfContext, @Nullable RenderConfig renderConfig) throws IOException {
        if (!hasParams) {
            super.renderPDF(pdfContext, renderConfig);
            return;
        }
        for (DataPoint tok : tokens) {
            tok.renderPDF(pdfContext, renderConfig);
        }
    }

    /**
     * With parameters, the string counts as null if any token, literal or parameter, reports null.
     */
    @Override
    public boolean isNull() {
        if (hasParams) {
            for (DataPoint tok : tokens) {
                if (tok.isNull()) {
                    return true;
                }
            }
            return false;
        } else {
            return super.isNull();
        }
    }

    /**
     * Factory for literal segments; it uses the parameterless constructor, so segments render
     * through BaseDataPoint, and subclasses can override it to return their own type.
     */
    protected StringDataPoint createDataPoint(final @NotNull String val, @Nullable DataRenderer ren, @Nullable RuntimeValueException exception) {
        return new StringDataPoint(val, ren, exception);
    }

    /**
     * Scans the parent's template once, character by character, in two modes: inside single quotes
     * everything is kept literally, and inside a marker digits are collected until a closing
     * brace. Errors go to log, and most of them stop the scan. tokens may be null to validate
     * without building anything. Example: "Total: {0} of {1}" with two parameters yields [literal
     * "Total: ", parameter 0, literal " of ", parameter 1].
     */
    public static void initAndValidate(@NotNull StringDataPoint parentDataPoint, @Nullable List<DataPoint> tokens, @NotNull LogBuffer log, int paramCount) {
        String value = parentDataPoint.value;
        List<DataPoint> params = parentDataPoint.parameters;
        DataRenderer renderer = parentDataPoint.renderer;
        RuntimeValueException exception = parentDataPoint.exception;

        // A null template with a non-empty parameter list is logged; in both cases there is
        // nothing to split.
        if (value == null) {
            if (!params.isEmpty()) {
                String msg = "Cannot creating a parameterised String with a non-String template.";
                log.error(msg);
            }
            return;
        }
        // This check runs over the whole string, so a marker inside quotes or after a backslash
        // still satisfies it.
        if (!PARAMETER_PATTERN.matcher(value).find()) {
            log.error("Attempt to create a parameterized String with no parameter markers: \"" + value + "\".");
            return;
        }
        boolean in_quote = false;
        boolean in_marker = false;
        StringBuilder token = new StringBuilder(64);

        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            // Quoted text, including both quote characters, stays in the current literal token
            // until the closing quote.
            if (in_quote) {
                token.append(ch);
                if (ch == '\'') {
                    in_quote = false;
                }
            } else if (in_marker) {
                // The token already starts with the opening brace, so this collects the full
                // marker text, such as "{12}".
                token.append(ch);
                if (ch == '}') {
                    Matcher matcher = PARAMETER_PATTERN.matcher(token);
                    // A close that does not match, such as "{}", leaves the text in token, so it
                    // ends up as literal text.
                    if (matcher.matches()) {
                        String number;
                        String s = matcher.group(1);
                        int param_num;

                        try {
                            number = s;
                            // A digit run too large for an int, such as "{99999999999}", lands in
                            // the catch and stops the scan.
                            param_num = Integer.parseInt(number, 10);
                        } catch (NumberFormatException nfe) {
                            log.error("possible invalid token: \"" + token + "\" in: \"" + value);
                            return;
                        }
                        // Indices must be below paramCount; "{2}" with two parameters stops the
                        // scan here.
                        if (paramCount <= param_num) {
                            log.error("Missing parameter (" + param_num + ") for string \"" + value + "\".");
                            return;
                        }
                        if (params != null && tokens != null) {
                            tokens.add(params.get(param_num));
                        }
                        token = new StringBuilder(64);
                    }
                    in_marker = false;
                } else if (!Character.isDigit(ch)) {
                    // Any non-digit before the closing brace, as in "{a}", ends marker mode, and
                    // the collected text stays as literal.
                    in_marker = false;
                }
            } else if (ch == '\\') {
                // A backslash copies the following character and drops itself, so "\{0}" keeps
                // "{0}" as literal text; a trailing lone backslash is kept.
                if (i + 1 < value.length()) {
                    ch = value.charAt(++i);
                    token.append(ch);
                } else {
                    token.append(ch);
                }
            } else {
                // Text gathered before an opening brace is flushed as a literal token, and then
                // the brace starts a new marker token.
                if (ch == '{') {
                    if (token.length() > 0) {
                        if (tokens != null) {
                            tokens.add(parentDataPoint.createDataPoint(token.toString(), renderer, exception));
                        }
                        token = new StringBuilder(64);
                    }
                    in_marker = true;
                } else if (ch == '\'') {
                    in_quote = true;
                }
                token.append(ch);
            }
        }
        // An open quote or marker at the end is logged, but its text is still flushed below as a
        // literal.
        if (in_quote || in_marker) {
            log.error("unterminated marker in: \"" + value + '"');
        }
        // Flushes any literal text left after the last marker.
        if (token.length() > 0 && tokens != null) {
            tokens.add(parentDataPoint.createDataPoint(token.toString(), renderer, exception));
        }
    }
}

/*
 * Base of the numeric cell editors. The constructor reads the optional "allowEmpty", "min" and
 * "max" settings from the editor configuration once. The methods then write script fragments for
 * the client editor, parse the posted "value" parameter and render the cell as escaped HTML.
 * Subclasses supply the type name, the bounds, whether fractions are allowed, and convertNumber.
 * getValue parses all input as a BigDecimal and hands convertNumber a Double or a Long, according
 * to isDecimal.
 */
package com.raldaro.wcf.components.table2.bean;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.portal.components.table.Table;
import com.raldaro.wcf.portal.components.table.TableUtils;

import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.text.ParseException;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An editor for numbers of one Java type (T): the editor's configuration may allow an empty
 * value and bound the value ("min", "max"); the posted text is parsed and converted to T.
 */
public abstract class NumericCellEditor<T> implements TableCellEditor {
    protected final String guid;
    protected final String hAlign;
    protected final boolean allowEmpty;
    protected final Number min;
    protected final Number max;

    protected NumericCellEditor(@NotNull String guid, @Nullable String hAlign, @Nullable ConfigDataObject editorConfig) {
        this.guid = guid;
        this.hAlign = hAlign;
        // True with no configuration, or when the configuration's type does not declare
        // "allowEmpty"; false only when the property exists and is false.
        this.allowEmpty = editorConfig == null || editorConfig.getType().findProperty("allowEmpty") == null
                          || editorConfig.getBoolean("allowEmpty");
        this.min = getNumber(editorConfig, "min");
        this.max = getNumber(editorConfig, "max");
    }

    @Nullable
    private static Number getNumber(@Nullable ConfigDataObject editorConfig, String property) {
        // Null when there is no configuration, the property is undeclared, or the stored value is
        // not a Number, so callers cannot tell these cases apart.
        if (editorConfig == null || editorConfig.getType().findProperty(property) == null) {
            return null;
        }
        Object value = editorConfig.get(property);
        return value instanceof Number ? (Number) value : null;
    }

    /** Converts a parsed number to the editor's type. */
    @NotNull
    protected abstract T convertNumber(@NotNull Number number);

    @Nullable
    public abstract Number getConfiguredMin();

    @Nullable
    public abstract Number getConfiguredMax();

    /** The name of the type, for the client validator. */
    @NotNull
    public abstract String getType();

    @NotNull
    public abstract Number getTypeMin();

    @NotNull
    public abstract Number getTypeMax();

    protected abstract boolean isDecimal();

    /** Writes the range validator of the configured bounds, if any. */
    protected void renderMinMaxValidator(@NotNull Writer out) throws IOException {
        Number configuredMin = getConfiguredMin();
        Number configuredMax = getConfiguredMax();
        if (configuredMin != null || configuredMax != null) {
            // The fragment starts with a comma, so it follows an earlier array element, and a
            // missing bound becomes the script literal null; min 0 with no max gives ", new
            // ValidateRange(0, null)".
            out.append(", new ValidateRange(").append(configuredMin == null ? "null" : String.valueOf(configuredMin))
               .append(", ").append(configuredMax == null ? "null" : String.valueOf(configuredMax)).append(")");
        }
    }

    /** Writes the alignment option, when one is set. */
    protected void renderHAlign(@NotNull Writer out) throws IOException {
        if (hAlign != null) {
            // Escaped for a single-quoted script string, so a quote in the alignment cannot end
            // the literal.
            out.append(", hAlign: '").append(StringEscapeUtils.escapeJavaScript(hAlign)).append("'");
        }
    }

    @Override
    @Nullable
    public String getHorizontalAlignment() {
        return hAlign;
    }

    /** The posted number; null for an empty value. Text that is no number, or a fraction where none may be, fails. */
    @Override
    @Nullable
    public T getValue(@NotNull ComponentContext componentContext) throws ParseException {
        String text = componentContext.getParameter("value");
        // Missing or whitespace-only input gives null whatever allowEmpty holds.
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        BigDecimal number;
        try {
            number = new BigDecimal(text.trim());
        } catch (NumberFormatException e) {
            throw new ParseException(text, 0);
        }
        // A fraction is refused only when it stays non-zero after trailing zeros are stripped:
        // "12.50" keeps scale 1 and fails, while "12.00" strips to 12 and is accepted as the long
        // 12.
        if (!isDecimal() && number.scale() > 0 && number.stripTrailingZeros().scale() > 0) {
            throw new ParseException(text, text.indexOf('.'));
        }
        // Whole numbers pass through longValue, which keeps only the low 64 bits of a value beyond
        // the long range, before convertNumber narrows them to T.
        return convertNumber(isDecimal() ? Double.valueOf(number.doubleValue()) : Long.valueOf(number.longValue()));
    }

    @Override
    public void render(@NotNull Table table, @Nullable Object value, @NotNull Appendable out, @NotNull RenderContext renderContext,
                       int row, int column, @NotNull RenderConfig renderConfig) throws IOException {
        // A DataPoint is resolved to its real value first; if that fails, the table's error
        // renderer replaces the cell and nothing else is written.
        if (value instanceof DataPoint) {
            try {
                value = ((DataPoint) value).getRealValue(renderContext);
            } catch (RuntimeValueException e) {
                TableUtils.outputErrorRenderer(out, table, renderContext, e, column, null);
                return;
            }
        }
        // A null value is written as a non-breaking space rather than nothing; any other value is
        // converted with String.valueOf and HTML-escaped.
        out.append(value == null ? "&nbsp;" : StringEscapeUtils.escapeHtml(String.valueOf(value)));
    }
}

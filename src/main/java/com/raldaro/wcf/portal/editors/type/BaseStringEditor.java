/*
 * Renders a textarea for editing a value as text, framed by hooks the subclass fills: an optional
 * header, a caption, the label key, the initial text and the validators. The textarea size follows
 * fieldSize and the list flag, and a TypeEditor.initForm script registers the validators for the
 * "value" field.
 */
package com.raldaro.wcf.portal.editors.type;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.editors.AbstractTypeEditor;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Multi-line text input field.
 *
 */
public abstract class BaseStringEditor extends AbstractTypeEditor<Object> {
    protected static final String VALUE_FIELD_NAME = "value";

    public enum FieldSize {
        large
    }

    /**
     * Null by default, which selects the small size below; a subclass may set it to large.
     */
    protected FieldSize fieldSize;

    protected BaseStringEditor(@NotNull String id) {
        super(id);
    }

    /* (non-Javadoc)
     * @see com.raldaro.wcf.portal.editors.AbstractTypeEditor#renderBody(com.raldaro.wcf.core.component.RenderContext)
     */
    @Override
    protected void renderBody(@NotNull RenderContext renderContext)
            throws IOException {
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();
        renderHeader(out, locale);
        out.write("<table>");
        renderCaption(out, locale);
        out.write("<tbody><tr><td>");
        RenderUtils
                .renderLabel(out, Constants.I18N, locale, getLabelKey(), VALUE_FIELD_NAME);
        out.write("</td><td>");
        String cols = null;
        String rows = null;
        // With no fieldSize the area is 30 columns wide, with 5 rows when list is TRUE and 3
        // otherwise; large gives 80 by 20.
        if (fieldSize == null) {
            cols = "30";
            rows = (list == TriState.TRUE) ? "5" : "3";
        } else {
            switch (fieldSize) {
            case large:
                cols = "80";
                rows = "20";
                break;
            }
        }
        RenderUtils.renderTextArea(out, VALUE_FIELD_NAME, cols, rows,
                getTextToEdit(), false);
        out.write("</td></tr></tbody></table>");

        Writer scriptOut = renderContext.getScriptOut();
        scriptOut.append("TypeEditor.initForm('").append(guid)
                .append("', {value: [");
        // Unlike the number editor, no validator is added here; the subclass writes the whole
        // list, and an empty write leaves "value: []".
        renderValidators(scriptOut);
        scriptOut.append("]});\n");
    }

    /**
     * Does nothing by default; subclasses override it to write content before the table.
     */
    protected void renderHeader(Writer out, Locale locale) throws IOException {
    }

    /**
     * Output lands directly after the opening table tag, before tbody.
     */
    protected abstract void renderCaption(Writer out, Locale locale) throws IOException;

    protected abstract void renderValidators(@NotNull Writer scriptOut) throws IOException;

    protected abstract String getLabelKey();

    protected abstract String getTextToEdit();
}

/*
 * Renders a numeric value as one labelled text field and registers client-side validation for it.
 * The value is required on the client; subclasses supply the label key and any further validators,
 * and may change how the number is turned into text.
 */
package com.raldaro.wcf.portal.editors.type;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.util.NumberUtils;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.editors.AbstractTypeEditor;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Common functionality for numeric editors
 *
 */
public abstract class AbstractNumberEditor<T extends Number> extends
        AbstractTypeEditor<T> {
    protected static final String VALUE_FIELD_NAME = "value";

    protected AbstractNumberEditor(String id) {
        super(id);
    }

    /* (non-Javadoc)
     * @see com.raldaro.wcf.portal.editors.AbstractTypeEditor#renderBody(com.raldaro.wcf.core.component.RenderContext)
     */
    @Override
    protected void renderBody(@NotNull RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        out.write("<table><tbody><tr><td>");
        RenderUtils
                .renderLabel(out, Constants.I18N, renderContext.getLocale(),
                        getLabelKey(), VALUE_FIELD_NAME);
        out.write("</td><td>");
        // A null value gives an empty field. Otherwise the text uses the user locale, while the
        // label above uses the render locale.
        String text = (valueToRender == null) ? "" : formatNumber(renderContext.getUserLocale());
        RenderUtils.renderTextInput(out, VALUE_FIELD_NAME, null, text,
                false, (String[][]) null);
        out.write("</td></tr></tbody></table>");

        Writer scriptOut = renderContext.getScriptOut();
        scriptOut.append("TypeEditor.initForm('")
                .append(guid)
                .append("', {value: [new ValidateRequired(), ");
        renderValidators(scriptOut);
        scriptOut.append("]});\n");
    }

    protected abstract String getLabelKey();

    protected abstract void renderValidators(@NotNull Writer scriptOut) throws IOException;

    /**
     * Called only when valueToRender is non-null; by default it formats with the locale's decimal
     * format from NumberUtils.
     */
    protected String formatNumber(@NotNull Locale locale) {
        return NumberUtils.getDecimalFormat(locale).format(valueToRender);
    }
}

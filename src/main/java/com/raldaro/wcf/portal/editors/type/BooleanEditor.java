/*
 * Edits a Boolean with one labelled checkbox. A checked box submits "true", which getValue turns
 * into TRUE; an unchecked box submits no parameter, giving FALSE.
 */
package com.raldaro.wcf.portal.editors.type;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.editors.AbstractTypeEditor;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.apache.commons.lang.BooleanUtils;
import org.jetbrains.annotations.NotNull;

/**
 * An editor for the Boolean data type.
 *
 */
public class BooleanEditor extends AbstractTypeEditor<Boolean> {
    private static final String VALUE_FIELD_NAME = "value";

    public BooleanEditor() {
        super("boolean");
    }

    /* (non-Javadoc)
     * @see com.raldaro.wcf.portal.editors.AbstractTypeEditor#renderBody(com.raldaro.wcf.core.component.RenderContext)
     */
    @Override
    protected void renderBody(@NotNull RenderContext renderContext)
            throws IOException {
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();
        out.write("<table><tbody><tr><td>");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "booleanValue",
                VALUE_FIELD_NAME);
        out.write("</td><td>");
        boolean checked = false;
        // A null value is shown unchecked, so saving it without changes stores false.
        if (valueToRender != null) {
            checked = valueToRender.booleanValue();
        }
        RenderUtils.renderCheckbox(out, VALUE_FIELD_NAME, "true", checked,
                false, (String[][]) null);
        out.write("</td></tr></tbody></table>");
    }

    @Override
    public Boolean getValue(ComponentContext componentContext) {
        // BooleanUtils.toBoolean is true for "true", "on" or "yes", ignoring case, and false for
        // null, so the result is never null.
        return BooleanUtils.toBoolean(componentContext
                .getParameter(VALUE_FIELD_NAME));
    }
}

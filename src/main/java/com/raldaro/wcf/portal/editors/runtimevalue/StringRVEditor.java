/*
 * Edits a plain string runtime value through one text area and a hidden maxRef field, and also
 * renders the renderer options. validate runs the base checks, then a parameter-reference check,
 * and builds a string data point only when no error was logged and maxRef is non-negative.
 * updateRV copies the value and max reference back. The static getMaxParameterReference parser is
 * shared with RichTextRVEditor.
 */
package com.raldaro.wcf.portal.editors.runtimevalue;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.runtimevalue.StringRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.impl.StringDataPoint;
import com.raldaro.wcf.core.module.runtimevalue.impl.StringRuntimeValueImpl;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Constants;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class StringRVEditor extends AbstractRuntimeValueEditor<StringRuntimeValue> {
    private static final String VALUE_NAME = "value";

    public StringRVEditor() {
        super("rvString");
    }

    @Override
    protected boolean isExpectedClass(final Object value) {
        return (value instanceof StringRuntimeValue);
    }

    @Override
    protected StringRuntimeValue createRV() {
        // New values start as an empty string.
        return new StringRuntimeValueImpl("");
    }

    @Override
    protected void renderRVBody(final RenderContext renderContext) throws IOException {
        final Writer out = renderContext.getOut();
        final Locale locale = renderContext.getLocale();

        final String valueStr = this.valueToRender.getValue();
        
        out.write("<tr><td colspan=\"2\">");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "stringRVLabel");
        out.write("</td></tr><tr>");
        // Shown only for non-user modules; a null module counts as a user module.
        if(!this.rvEditMetaData.isUserModule()) {
            out.append("<td colspan='2'><div class=\"warning\">").append(Constants.I18N.getHtmlString(locale, "stringRvWarning")).append("</div></td></tr><tr>");
        }
        out.write("<td>");
        RenderUtils.renderLabel(out, Constants.I18N, locale, VALUE_NAME);
        out.write("</td><td>");
        RenderUtils.renderTextArea(out, VALUE_NAME, "30", "3", valueStr, false);
        // Written without a value; if no number is submitted, the stored max reference becomes -1.
        RenderUtils.renderHidden(out, "maxRef", null); //keep this hidden
        out.write("</td></tr>");
        
        // Unlike the rich-text editor, this one also offers renderer options.
        renderRendererOptions(renderContext);
        
        renderContext.getScriptOut().append("new StringRVEditor('").append(this.guid).append("', '").append(this.path).append("');\n");
    }

    @Override
    protected void updateRV(final StringRuntimeValue rv, final ComponentContext componentContext) {
        final String value = componentContext.getParameter(VALUE_NAME);
        
        assert value != null : "The parameter value should not be null";
        
        rv.setValue(value);
        // Stores -1 when maxRef is missing or not a number.
        rv.setMaxParameterRef(getMaxParameterReference(componentContext));

        setCommonRVAttributes(rv, componentContext);
    }

    @Override
    public void validate(@NotNull final ActionContext actionContext, @NotNull final LogBuffer log) {
        // The base checks run first, so their errors block the data-point check below.
        super.validate(actionContext, log);

        final String value = actionContext.getParameter(VALUE_NAME);
        validateParameterReferences(value, log, actionContext);

        final int maxRef = getMaxParameterReference(actionContext);
        // Runs only after error-free checks and with a non-negative maxRef. For example, maxRef
        // "0" passes 1 as the last argument.
        if(!log.hasErrors() && maxRef >= 0) {
            StringDataPoint.initAndValidate(new StringDataPoint(value, null), null, log, maxRef + 1);
        }
    }

    /**
     * Parses the "maxRef" parameter as an int. Integer.parseInt throws NumberFormatException for
     * both a null and a non-numeric string, so either case returns -1; "3" returns 3, and "-5"
     * comes back as -5, which callers treat as no check.
     */
    public static int getMaxParameterReference(final ComponentContext componentContext) {
        final String sMaxRef = componentContext.getParameter("maxRef");
        int iMaxRef = -1;
        try {
            iMaxRef = Integer.parseInt(sMaxRef);
        } catch(NumberFormatException ignored) {
        }
        return iMaxRef;
    }
}

/*
 * Edits a rich-text template runtime value through one text area and a hidden maxRef field.
 * renderRVBody writes the label, a warning for non-user modules, the field and the client script
 * call. validate runs the base checks, then the rich-text check and a parameter-reference check,
 * and finally builds a rich-text data point only when no error was logged and maxRef is
 * non-negative. updateRV copies the text and the max reference back, using StringRVEditor's parser
 * for maxRef.
 */
package com.raldaro.wcf.portal.editors.runtimevalue;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.runtimevalue.RichTextTemplateRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.impl.RichTextDataPoint;
import com.raldaro.wcf.core.module.runtimevalue.impl.RichTextTemplateRuntimeValueImpl;
import com.raldaro.wcf.core.types.RichText;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Constants;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class RichTextRVEditor extends AbstractRuntimeValueEditor<RichTextTemplateRuntimeValue> {
    private static final String VALUE_NAME = "value";

    public RichTextRVEditor() {
        super("rvRichText");
    }

    @Override
    protected boolean isExpectedClass(final Object value) {
        return (value instanceof RichTextTemplateRuntimeValue);
    }

    @Override
    protected RichTextTemplateRuntimeValue createRV() {
        // New values start as an empty template.
        return new RichTextTemplateRuntimeValueImpl("");
    }

    @Override
    protected void renderRVBody(final RenderContext renderContext) throws IOException {
        final Writer out = renderContext.getOut();
        final Locale locale = renderContext.getLocale();

        final String valueStr = this.valueToRender.getValue();

        out.write("<tr><td colspan=\"2\">");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "richTextRVLabel");
        out.write("</td></tr><tr>");
        // The warning appears only for non-user modules; a null module counts as a user module.
        if(!this.rvEditMetaData.isUserModule()) {
            out.append("<td colspan=\"2\"><div class=\"warning\">").append(Constants.I18N.getHtmlString(locale, "richTextRvWarning")).append("</div></td></tr><tr>");
        }
        out.write("<td>");
        RenderUtils.renderLabel(out, Constants.I18N, locale, VALUE_NAME);
        out.write("</td><td>");
        RenderUtils.renderTextArea(out, VALUE_NAME, "30", "3", valueStr, false);
        // Written without a value; if no number is submitted, getMaxParameterReference returns -1.
        RenderUtils.renderHidden(out, "maxRef", null); // keep this hidden
        out.write("</td></tr>");
        
        renderContext.getScriptOut().append("new RichTextRVEditor('").append(this.guid).append("', '").append(this.path).append("');\n");
    }

    @Override
    protected void updateRV(final RichTextTemplateRuntimeValue rv, final ComponentContext componentContext) {
        final String value = componentContext.getParameter(VALUE_NAME);
        
        // Checked only when assertions are enabled; otherwise a null would reach setValue.
        assert value != null : "The parameter value should not be null";
        
        rv.setValue(value);
        // Shares StringRVEditor's parser, so a missing or non-numeric maxRef is stored as -1.
        rv.setMaxParameterRef(StringRVEditor.getMaxParameterReference(componentContext));

        setCommonRVAttributes(rv, componentContext);
    }

    @Override
    public void validate(@NotNull final ActionContext actionContext, @NotNull final LogBuffer log) {
        // The base checks run first, so their errors are already counted by log.hasErrors() below.
        super.validate(actionContext, log);

        final String richText = actionContext.getParameter(VALUE_NAME);

        final String error = RichText.validate(richText, actionContext.getLocale());
        if (error != null) {
            log.error(error);
        }
        
        validateParameterReferences(richText, log, actionContext);

        final int maxRef = StringRVEditor.getMaxParameterReference(actionContext);
        // Errors from any earlier step skip this check, as does a negative maxRef. For example,
        // maxRef "2" passes 3 as the last argument.
        if(!log.hasErrors() && maxRef >= 0) {
            RichTextDataPoint.initAndValidate(new RichTextDataPoint(richText, null), null, log, maxRef + 1);
        }
    }
}

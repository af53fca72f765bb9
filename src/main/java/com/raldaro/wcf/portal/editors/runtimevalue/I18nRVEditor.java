/*
 * Edits an i18n runtime value as a piece of localized text. renderRVBody shows the value resolved
 * for the render locale in a text area, adds an empty hidden maxRef field, the renderer options
 * and the client script. updateRV stores the submitted text as a string in the current module and
 * points the runtime value at that string's fully qualified key. validate adds a
 * parameter-reference check on the same text after the superclass checks.
 */
package com.raldaro.wcf.portal.editors.runtimevalue;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.runtimevalue.I18nRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.impl.I18nRuntimeValueImpl;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Constants;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Renders an I18n Runtime Value.
 */
public class I18nRVEditor extends AbstractRuntimeValueEditor<I18nRuntimeValue> {

    private static final String KEY_TEXT_NAME = "keyText";

    public I18nRVEditor() {
        super("rvI18n");
    }

    @Override
    protected boolean isExpectedClass(Object o) {
        return o instanceof I18nRuntimeValue;
    }

    @Override
    protected I18nRuntimeValue createRV() {
        return new I18nRuntimeValueImpl();
    }

    @Override
    protected void renderRVBody(RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();

        // The text area shows the text resolved for the current locale, not the key.
        String displayValue = valueToRender.getValue(locale);

        out.write("<tr><td colspan=\"2\">");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "i18nRVLabel");
        out.write("</td></tr><tr><td>");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "localizedString");
        out.write("</td><td>");

        RenderUtils.renderTextArea(out, KEY_TEXT_NAME, "30", "3", displayValue, false);
        // The hidden field starts empty; updateRV obtains the max parameter reference through
        // StringRVEditor.getMaxParameterReference from the submitted component context.
        RenderUtils.renderHidden(out, "maxRef", null);
        out.write("</td></tr>");

        // render the renderer options
        renderRendererOptions(renderContext);

        // append the JS for the editor
        renderContext.getScriptOut().append("new I18nRVEditor('").append(guid).append("', '").append(path)
                .append("');\n");
    }

    @Override
    protected void updateRV(I18nRuntimeValue rv, ComponentContext componentContext) {
        Module module = rvEditMetaData.getModule();
        // A module is required; with assertions disabled, a null module fails with
        // NullPointerException in the key-building line below.
        assert module != null : "The current module shouldn't be null";
        String keyText = componentContext.getParameter(KEY_TEXT_NAME);
        assert keyText != null : "The text shouldn't be null";
        // store the text as a plain string in the module and reference it by its qualified key
        String keyName = module.getFullyQualifiedId() + "." + module.addStringWithKeyPrefix("plain.", keyText);
        rv.setKey(keyName);
        // add the max parameter reference
        rv.setMaxParameterRef(StringRVEditor.getMaxParameterReference(componentContext));

        // now set all common attributes
        setCommonRVAttributes(rv, componentContext);
    }

    @Override
    public void validate(@NotNull ActionContext actionContext, @NotNull LogBuffer log) {
        super.validate(actionContext, log);
        // Checks the raw submitted text for parameter references, in addition to the superclass
        // validation.
        validateParameterReferences(actionContext.getParameter(KEY_TEXT_NAME), log, actionContext);
    }
}

/*
 * Renders an InputComponent as a multi-line text area and reuses the text-input base for hint
 * scripts, tracking of the disabled state and in-place updates. renderField records the current
 * text, writes the textarea and, outside form mode, a line break. renderFieldValidators uses a
 * maximum-length check when "maxChars" is configured.
 */
package com.raldaro.wcf.components.input;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.UserAgent;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Container;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class AjaxTextArea extends BaseAjaxTextInput<InputComponent> {
    /**
     * This attribute pair is added only for WebKit user agents, to turn off resizing of the
     * textarea.
     */
    private static final String[] STYLE = {"style", "resize: none"};

    private static final String MAX_CHARS = "maxChars";

    public AjaxTextArea(final InputComponent viewComponent, final Container container) { super(viewComponent, container); }

    @Override
    protected void renderField(@NotNull final RenderContext renderContext, @NotNull final ConfigDataObject config, final boolean disabled) throws IOException {
        // The base call sets lastDisabled and writes any hint script before the field itself, and
        // that lastDisabled is what renderTextArea receives.
        super.renderField(renderContext, config, disabled);

        // lastValue is stored so that renderComponentIfChanged can later compare new text against
        // what was rendered.
        lastValue = viewComponent.getValueAsText(renderContext, config);

        final String cols = config.getString("cols");
        final String rows = config.getString("rows");

        final Writer out = renderContext.getOut();

        final String[][] attribs = renderContext.getUserAgent().getType() == UserAgent.Type.webkit ? new String[][] {STYLE} : null;

        assert rows != null;
        RenderUtils.renderTextArea(out, fieldName, cols, rows, lastValue, lastDisabled, attribs);

        // Outside form mode the break separates the area from the submit button that renderNonForm
        // writes after it.
        if(!viewComponent.isFormMode()) {
            out.append("<br/>");
        }
    }

    @Override
    protected void renderFieldValidators(@NotNull final ComponentContext componentContext, @NotNull final Appendable scriptOut) throws IOException {
        final String maxLength = getConfiguration().getString(MAX_CHARS);
        // For example, maxChars "200" on a required field gives "new ValidateRequired(), new
        // ValidateMaxLength('200')". Without maxChars, only the base's required check applies.
        if (StringUtils.isNotEmpty(maxLength)) {
            if (isRequired()) {
                scriptOut.append("new ValidateRequired(), ");
            }

            scriptOut.append("new ValidateMaxLength('").append(maxLength).append("')");
        } else {
            super.renderFieldValidators(componentContext, scriptOut);
        }
    }
} //End of class AjaxTextArea

/*
 * Base for input views that write a label followed by an input field, either inside an enclosing
 * page form (form mode) or wrapped in a form of their own with a client-side InputComponent
 * script. renderComponent writes the label and keeps its HTML in lastLabelHTML. renderInputField
 * then chooses between the subclass's renderField and renderNonForm. Validator scripts come from
 * renderFieldValidators. They reach the page only when generatesValidators is set, either as a
 * field-name/script pair through addValidators or inline in the non-form script.
 */
package com.raldaro.wcf.components.input;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.renderer.RendererManager;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.data.messages.StatusMessage;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.ajax.SmartUpdateAjaxDelegate;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class used for configurable input views.
 */
public abstract class BaseAjaxInput<T extends InputComponent> extends SmartUpdateAjaxDelegate<T> {
    private static final Log LOG = LogFactory.getLog(BaseAjaxInput.class);

    /**
     * Set once from the guid and used as the validator key, the form id suffix and the script's
     * field name.
     */
    protected final String fieldName;
    protected boolean generatesValidators;

    /**
     * Label HTML from the last full render, which subclasses compare with fresh label HTML to
     * decide whether a script-only update is enough.
     */
    protected String lastLabelHTML;

    protected BaseAjaxInput(final T viewComponent, final Container container, final boolean generatesValidators) {
        super(viewComponent, container);

        this.generatesValidators = generatesValidators;
        this.fieldName = getGuid();
    }

    protected boolean isRequired() {
        final ConfigDataObject config = viewComponent.getConfiguration();
        assert config != null;

        // A field counts as required only when its type declares the property and the value is
        // true.
        return config.getType().hasProperty(InputComponent.REQUIRED) && config.getBoolean(InputComponent.REQUIRED);
    }

    @Override
    protected void renderComponent(@NotNull final RenderContext renderContext) throws IOException {
        final ConfigDataObject config = viewComponent.getConfiguration();
        assert config != null;

        renderLabel(renderContext, config);

        renderInputField(renderContext, config);
    }

    @Override
    public void processFormInput(@NotNull final ComponentContext componentContext, @Nullable final List<StatusMessage> messages) {
        viewComponent.processFormInput(componentContext, messages);
    }

    protected void renderInputField(@NotNull final RenderContext renderContext, @NotNull final ConfigDataObject config) throws IOException {

        // A read-only render context disables the field even when the component is enabled.
        final boolean disabled = viewComponent.isDisabled() || renderContext.isReadOnly();

        if (viewComponent.isFormMode()) {
            renderField(renderContext, config, disabled);
        } else {
            renderNonForm(renderContext, config, disabled);
        }
    }

    protected void renderLabel(@NotNull final RenderContext renderContext, @NotNull final ConfigDataObject config) throws IOException {
        // The label is written to the page and then rendered again into a string for
        // lastLabelHTML, so a RuntimeValue label is evaluated twice per render.
        renderLabel(renderContext, null, config);

        lastLabelHTML = getLabelHTML(renderContext, config);

    }

    @NotNull
    protected String getLabelHTML(final RenderContext renderContext, final ConfigDataObject config) throws IOException {
        final StringWriter dOut = new StringWriter();
        renderLabel(renderContext, dOut, config);
        return dOut.toString();
    }

    protected static void renderLabel(@NotNull final RenderContext renderContext, @Nullable Appendable dOut, @NotNull ConfigDataObject config) throws IOException {

        // A null target means the page writer.
        dOut = dOut == null ? renderContext.getOut() : dOut;

        final Object label = config.getType().hasProperty(InputComponent.LABEL) ? config.get(InputComponent.LABEL) : null;

        if (label != null) {

            if (label instanceof RuntimeValue) {

                final DataPoint dp = ((RuntimeValue) label).getDataPoint(renderContext);

                dp.renderHTML(renderContext, dOut);

            } else {

                final DataRenderer renderer = RendererManager.getRenderer(label, renderContext);
                renderer.renderHTML(renderContext, dOut, label);
            }

            // The trailing space separates the label from the field; with no label, nothing is
            // written, not even the space.
            dOut.append(' ');
        }

    }

    /**
     * Render the view's input field.
     *
     *
     * @param renderContext
     * @param config
     * @param disabled
     */
    protected abstract void renderField(@NotNull final RenderContext renderContext, @NotNull final ConfigDataObject config, final boolean disabled) throws IOException;

    /**
     * Render the view's input field validator. By default this will validate the field based on the {@value #REQUIRED}
     * setting in the config.
     *
     *
     * @param componentContext
     */
    protected void renderFieldValidators(@NotNull final ComponentContext componentContext, @NotNull final Appendable scriptOut) throws IOException {

        // Nothing is written when the field is not required, which callers detect as empty output.
        if (isRequired()) {
            scriptOut.append("new ValidateRequired()");
        }
    }

    /**
     * Determine whether to show the apply button.
     *
     *
     * @param config
     */
    protected boolean showApply(@NotNull final ConfigDataObject config) {
        // Defaults to false when the configuration type does not declare showApply.
        if (config.getType().hasProperty("showApply")) {
            return config.getBoolean("showApply");
        }
        return false;
    }

    @Override
    public void addValidators(@NotNull final ComponentContext componentContext, @NotNull final List<Pair<String, String>> validators) {
        // Disabled components add no validators.
        if(generatesValidators && !viewComponent.isDisabled()) {
            try {
                final StringBuilder sb = new StringBuilder(256);
                renderFieldValidators(componentContext, sb);
                // Empty output adds no pair; for example, a text input that is not required and
                // has no maxChars contributes nothing.
                if(sb.length() != 0) {
                    validators.add(Pair.make(fieldName, sb.toString()));
                }
            } catch (final IOException e) {
                // do nothing
            }
        }
    }

    /**
     * Render the non-form override html
     *
     * @param renderContext
     * @param config
     * @param disabled
     */
    protected void renderNonForm(@NotNull final RenderContext renderContext, @NotNull final ConfigDataObject config, final boolean disabled) throws IOException {

        // A disabled field gets no script and no form wrapper, only the field and a disabled
        // submit input.
        if (!disabled) {

            // - Javascript
            renderNonFormScript(renderContext, config);

            // - HTML
            renderNonFormStart(renderContext);
        }

        renderField(renderContext, config, disabled);

        final Writer out = renderContext.getOut();

        // - Close the form
        if (showApply(config)) {

            Object buttonText = config.get("applyButton");
            if (buttonText instanceof RuntimeValue) {
                // A RuntimeValue is evaluated first; on failure the text becomes null and falls
                // through to the default below.
                try {
                    buttonText = ((RuntimeValue) buttonText).getValue(renderContext);
                } catch (final RuntimeValueException e) {
                    LOG.warn("Failed to evaluate \"applyButton\" property", e);
                    buttonText = null;
                }
            }

            // Any non-String value, including a missing or null one, is replaced by the localized
            // "apply" string.
            if (!(buttonText instanceof String)) {
                LOG.warn("applyButton does not evaluate to a String");
                buttonText = getI18n().getString(renderContext.getLocale(), "apply");
            }

            out.append("<input type=\"submit\" name=\"submit\" value=\"")
                .append(StringEscapeUtils.escapeHtml((String) buttonText))
                .append(disabled ? "\" disabled=\"disabled\"" : "\"")
                .append("/>");

        } else {

            // Without an apply button, a hidden submit input is still written.
            out.append("<input type=\"submit\" name=\"submit\" style=\"display: none\" ")
                .append(disabled ? "disabled=\"disabled\"" : "")
                .append("/>");
        }

        // The closing tag is written only in the same case in which renderNonFormStart opened the
        // form.
        if (!disabled) {
            out.append("</form>");
        }
    }

    protected void renderNonFormScript(@NotNull final RenderContext renderContext, @NotNull final ConfigDataObject config) throws IOException {

        final Writer scriptOut = renderContext.getScriptOut();

        // For example, field g1 that is required gives "new InputComponent('g1', path, {g1: [new
        // ValidateRequired()]});", where path is the value of getPath.
        scriptOut.append("new InputComponent('")
            .append(fieldName)
            .append("', '")
            .append(getPath())
            .append("'");

        if(generatesValidators) {
            scriptOut.append(", {")
                .append(fieldName)
                .append(": [");

            // With no validators this leaves an empty array for the field.
            renderFieldValidators(renderContext, scriptOut);

            scriptOut.append("]}");
        }

        scriptOut.append(");\n");
    }

    protected void renderNonFormStart(@NotNull final RenderContext renderContext) throws IOException {
        // onsubmit returns false, so the browser never submits this form on its own.
        renderContext.getOut().append("<form id=\"form_")
            .append(fieldName)
            .append("\" onsubmit=\"return false\">");
    }
}

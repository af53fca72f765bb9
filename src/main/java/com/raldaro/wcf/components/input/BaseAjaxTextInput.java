/*
 * Base for text-like inputs that can refresh in place. It remembers the last rendered value and
 * disabled state. On a later render with maximizeBrowserPerformance and an unchanged label, it
 * writes a script that patches only what changed on the existing element instead of rendering the
 * component again. processFormInput refreshes lastValue after the view component handles the
 * input. renderField sets lastDisabled and registers an optional hint script, and validators are
 * always generated.
 */
package com.raldaro.wcf.components.input;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.data.messages.StatusMessage;
import com.raldaro.wcf.portal.Container;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseAjaxTextInput<T extends InputComponent> extends BaseAjaxInput<T> {
    private static final Log LOG = LogFactory.getLog(BaseAjaxTextInput.class);

    protected boolean lastDisabled;
    protected String lastValue;

    protected BaseAjaxTextInput(final T viewComponent, final Container portalComponent) {
        super(viewComponent, portalComponent, true);
    }

    @Override
    public void renderComponentIfChanged(@NotNull final RenderContext renderContext, final boolean maximizeBrowserPerformance) throws IOException {

        // The fast path needs an earlier full render (lastLabelHTML set) and identical label HTML;
        // otherwise the whole component is rendered again in a fragment.
        if (maximizeBrowserPerformance && lastLabelHTML != null &&
                lastLabelHTML.equals(getLabelHTML(renderContext, viewComponent.getConfiguration()))) {

            boolean updateDS = false;
            // The disabled property is reloaded so the comparison sees the current state rather
            // than the state from the last render.
            viewComponent.loadDisabledProperty(renderContext);
            final boolean disabled = viewComponent.isDisabled();
            if (disabled != lastDisabled) {
                lastDisabled = disabled;
                updateDS = true;
            }

            boolean updateVal = false;
            final ConfigDataObject config = getConfiguration();
            final String value = viewComponent.getValueAsText(renderContext, config);
            // This comparison handles null on either side; a change from null to text, or back,
            // counts as a change.
            if (value == null ? lastValue != null : !value.equals(lastValue)) {
                lastValue = value;
                updateVal = true;
            }

            if (updateDS || updateVal) {

                final Writer scriptOut = renderContext.getScriptOut();

                // For example, if both changed, this writes
                // "Object.copy(document.getElementById('input_g1'), {disabled:true,
                // value:'abc'});".
                scriptOut.append("Object.copy(document.getElementById('")
                    .append("input_")
                    .append(fieldName)
                    .append("'), {");

                if (updateDS) {
                    scriptOut.append("disabled:")
                        .append(String.valueOf(disabled));
                }

                if (updateVal) {
                    if (updateDS) {
                        scriptOut.append(", ");
                    }

                    scriptOut.append("value:'");
                    // A null value is sent as an empty string.
                    if (value != null) {
		                StringEscapeUtils.escapeJavaScript(scriptOut, value);
                    }
                    scriptOut.append("'");
                }

                scriptOut.append("});\n");
            }

        } else {
            renderInFragment(renderContext);
        }
    }

    @Override
    public void processFormInput(@NotNull final ComponentContext componentContext, @Nullable final List<StatusMessage> messages) {
        super.processFormInput(componentContext, messages);

        final ConfigDataObject config = getConfiguration();

        // Unless dumbUpdate is declared and true, lastValue takes the submitted text, so the next
        // change check sends no update for it. With dumbUpdate, the old lastValue remains, and the
        // next render sends the value back.
        if(!config.getType().hasProperty("dumbUpdate")
                || !config.getBoolean("dumbUpdate")) {

            lastValue = viewComponent.getValueAsText(componentContext, config);
        }
    }

    @Override
    protected void renderField(@NotNull final RenderContext renderContext, @NotNull final ConfigDataObject config, final boolean disabled) throws IOException {

        // Disabled fields get no hint script.
        lastDisabled = disabled || renderContext.isReadOnly();
        if (disabled) {
            return;
        }

        String hint = null;
        // - Set the hint if it is defined
        try {
            // The hint comes from "textShownWhenEmpty"; if evaluation fails, the error is logged,
            // hint stays null and no hint script is written.
            hint = PropertyAccessor.getString(renderContext, config, "textShownWhenEmpty");
        } catch (final RuntimeValueException e) {
            LOG.error("Failed to evaluate runtime value");
        }

        if (hint != null) {
            renderContext.getScriptOut().append("new HintTextField('")
                .append("input_")
                .append(fieldName)
                .append("', {hint: '")
                .append(StringEscapeUtils.escapeJavaScript(hint))
                .append("'})\n");
        }
    }
}

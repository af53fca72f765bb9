/*
 * Renders an InputComponent as a single-line text input, or as a password input when the
 * "password" flag is set. In both cases the configured "maxChars" becomes a maxLength attribute,
 * and lastValue is recorded for later in-place updates.
 */
package com.raldaro.wcf.components.input;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Container;

import java.io.IOException;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;

public class AjaxTextInput extends BaseAjaxTextInput<InputComponent> {
	public AjaxTextInput(final InputComponent viewComponent, final Container portalComponent) {
		super(viewComponent, portalComponent);
	}

	@Override
	protected void renderField(@NotNull final RenderContext renderContext, @NotNull final ConfigDataObject config, final boolean disabled) throws IOException {

		lastValue = viewComponent.getValueAsText(renderContext, config);

        final String fieldWidth = config.getString("fieldWidth");
        final String maxChars = config.getString("maxChars");

        final Writer out = renderContext.getOut();

        // When maxChars is absent, attribs is null and no length limit is written.
        final String[][] attribs = maxChars != null ? new String[][] {{"maxLength", maxChars}} : null;

		// The password branch skips the base renderField, so no hint script is written, and
		// lastDisabled has to be set here directly.
		if (config.getBoolean("password")) {

			// - Note that we don't give placeholder for a password
            this.lastDisabled = disabled;
			RenderUtils.renderPasswordInput(out, fieldName, fieldWidth, lastValue, lastDisabled, attribs);

		} else {

			// The base call sets lastDisabled and writes any hint script, and renderTextInput then
			// uses that lastDisabled.
			super.renderField(renderContext, config, disabled);

			RenderUtils.renderTextInput(out, fieldName, fieldWidth, lastValue, lastDisabled, attribs);
		}
	}
}

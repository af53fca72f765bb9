/*
 * Declares a template runtime value whose content is a required, settable string.
 */
package com.raldaro.wcf.core.module.runtimevalue;

import org.jetbrains.annotations.NotNull;

public interface StringRuntimeValue extends TemplateRuntimeValue 
{
	@NotNull String getValue();

	void setValue(final @NotNull String value);
}

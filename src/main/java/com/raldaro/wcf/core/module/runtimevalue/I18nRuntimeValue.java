/*
 * Declares a template runtime value with a required key whose non-null value is resolved per
 * Locale.
 */
package com.raldaro.wcf.core.module.runtimevalue;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public interface I18nRuntimeValue extends TemplateRuntimeValue
{
	@NotNull String getKey();

	void setKey(final @NotNull String key);

	@NotNull String getValue(Locale locale);
}

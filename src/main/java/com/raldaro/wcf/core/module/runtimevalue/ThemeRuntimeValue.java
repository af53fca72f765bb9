/*
 * Declares a runtime value naming a component, a style and a value path with a value type, whose
 * value is resolved against a given Theme and may be null.
 */
package com.raldaro.wcf.core.module.runtimevalue;

import com.raldaro.wcf.core.component.theme.Theme;
import com.raldaro.wcf.data.wcfdo.Type;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ThemeRuntimeValue extends RuntimeValue
{
	String getComponentName();

	String getStyleName();

	String getValuePath();

	Type getValueType();

	@Nullable
	Object getValue(final @NotNull Theme theme);
}

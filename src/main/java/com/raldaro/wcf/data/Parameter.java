/*
 * Describes a named parameter by its value type, which may be null, and a tri-state list flag.
 */
package com.raldaro.wcf.data;

import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Parameter
{
	@NotNull String getName();
	@Nullable Type getValueType();
	@NotNull TriState getList();
}

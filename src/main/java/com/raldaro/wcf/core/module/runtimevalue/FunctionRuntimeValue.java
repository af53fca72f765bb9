/*
 * Declares a runtime value naming a function by id, with an optional path.
 */
package com.raldaro.wcf.core.module.runtimevalue;

import org.jetbrains.annotations.Nullable;

public interface FunctionRuntimeValue extends RuntimeValue
{
	String getFunctionId();

	void setFunctionId(final String functionId);

	@Nullable
	String getPath();

	void setPath(final @Nullable String path);
}

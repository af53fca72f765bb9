/*
 * Declares a runtime value carrying a required FilterQuery and an optional path, both settable.
 */
package com.raldaro.wcf.core.module.runtimevalue;

import com.raldaro.wcf.core.data.FilterQuery;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface EmbeddedQueryRuntimeValue extends RuntimeValue
{
	@NotNull
	FilterQuery getQuery();

	void setQuery(final @NotNull FilterQuery filterQuery);

	@Nullable
	String getPath();

	void setPath(final @Nullable String path);
}

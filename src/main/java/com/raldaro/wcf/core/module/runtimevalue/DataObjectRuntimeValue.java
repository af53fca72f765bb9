/*
 * Declares a runtime value that identifies a data object by a required data source type and unique
 * id plus an optional data source id, and also holds an extra path and a settable reloadable path.
 */
package com.raldaro.wcf.core.module.runtimevalue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DataObjectRuntimeValue extends RuntimeValue
{
	@NotNull
	String getObjectDataSourceType();

	void setObjectDataSourceType(final @NotNull String objectDataSourceType);

	@Nullable
	String getObjectDataSourceId();

	void setObjectDataSourceId(final @Nullable String objectDataSourceId);

	@NotNull
	String getObjectUniqueId();

	void setObjectUniqueId(final @NotNull String objectUniqueId);

	@Nullable
	String getExtraPath();

	void setExtraPath(final @NotNull String extraPath);

	void setReloadablePath(final @Nullable String reloadablePath);

}

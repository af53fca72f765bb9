/*
 * Declares a data selection read from the component context by an input key, with a cast type, a
 * ReturnType and a unit property.
 */
package com.raldaro.wcf.core.module.runtimevalue;

import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.wcfdo.Type;

import org.jetbrains.annotations.Nullable;

public interface ContextRuntimeValue extends DataSelectionRuntimeValue
{
	String getInputKey();

	void setInputKey(final String inputKey);

	/**
	 * Resolving the cast type may fail with DataSourceException and may yield null.
	 */
	@Nullable
	Type getCastType() throws DataSourceException;

	void setCastType(final @Nullable Type castType);

	String getCastTypeFqId();

	ReturnType getReturnType();

	void setReturnType(final ReturnType returnType);

	String getUnitProperty();

	void setUnitProperty(final String unitProperty);
}

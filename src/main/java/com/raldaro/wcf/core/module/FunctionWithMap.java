package com.raldaro.wcf.core.module;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Object that can map a particular input value to a particular output based on a defined list of map entries.
 *  */
public interface FunctionWithMap extends Function
{
	/**
	 * Never null. When no entry matches the input, getDefaultValue is used instead.
	 */
	@NotNull
	List<MapEntry> getMapEntries();

	/**
	 * Replaces the whole list of entries.
	 */
	void setMapEntries(List<MapEntry> list);

	/**
	 * Retrieves the default value, used when no map entry matches.
	 *
	 * @return default value, or <code>null</code>.
	 */
	@Nullable
	Object getDefaultValue();

	/**
	 * Saves the default value for this FunctionWithMap.
	 *
	 * @param newValue the new default value for this FunctionWithMap
	 */
	void setDefaultValue(Object newValue);

	/** convert internationalized runtime values in this function for the given module. */
	void convertI18nRvs(Module module);

}

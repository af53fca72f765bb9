/*
 * Declares a runtime value that selects data by an optional path, a results index and a time range
 * key.
 */
package com.raldaro.wcf.core.module.runtimevalue;

import org.jetbrains.annotations.Nullable;

public interface DataSelectionRuntimeValue extends RuntimeValue
{
	String PREDEFINED_KEY_PREFIX = "__";
	/**
	 * Built from the prefix, so this is "__default"; ALL_TIME_RANGE is "__all".
	 */
	String DEFAULT_TIME_RANGE = PREDEFINED_KEY_PREFIX + "default";
	String ALL_TIME_RANGE = PREDEFINED_KEY_PREFIX + "all";

	@Nullable
	String getPath();

	void setPath(final @Nullable String path);

	int getResultsIndex();

	void setResultsIndex(final int resultsIndex);

	String getTimeRangeKey();

	void setTimeRangeKey(String timeRangeKey);
}

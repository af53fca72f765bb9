/*
 * Declares a read-only merge flag and two tri-state settings for removing nulls and removing
 * duplicates on merge.
 */
package com.raldaro.wcf.core.module.runtimevalue;

import com.raldaro.wcf.data.wcfdo.TriState;

import org.jetbrains.annotations.NotNull;

public interface ListRuntimeValue extends RuntimeValue
{
	boolean isMerge();

	@NotNull
	TriState getRemoveNulls();

	@NotNull
	TriState getRemoveDupsOnMerge();
}

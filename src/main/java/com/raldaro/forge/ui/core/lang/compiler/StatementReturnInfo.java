/*
 * Mutable holder for one TypeArgument, passed to statement compilation as retTypeArgInfo; it
 * starts null.
 */
package com.raldaro.forge.ui.core.lang.compiler;

import com.raldaro.forge.data.TypeArgument;

import org.jetbrains.annotations.Nullable;

class StatementReturnInfo {

	private TypeArgument info;

	@Nullable
	public TypeArgument getInfo() {
		return info;
	}

	public void setInfo(@Nullable TypeArgument info) {
		this.info = info;
	}
}

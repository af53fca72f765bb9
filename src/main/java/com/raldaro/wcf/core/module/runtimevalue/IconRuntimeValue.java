/*
 * Declares a runtime value that holds a settable icon id.
 */
package com.raldaro.wcf.core.module.runtimevalue;

public interface IconRuntimeValue extends RuntimeValue
{
	String getIconId();

	void setIconId(final String iconId);
}

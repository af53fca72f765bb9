package com.raldaro.wcf.core.module.runtimevalue;

import com.raldaro.wcf.core.component.ComponentContext;

import org.jetbrains.annotations.NotNull;

public interface TemplateRuntimeValue extends RuntimeValue
{
	/**
	 * MAX_REF_UNSET is -2 so it stays distinct from MAX_REF_NONE (-1) and from every real index,
	 * which starts at 0.
	 */
	int MAX_REF_UNSET = -2; //Maximum parameter ref not yet determined
	int MAX_REF_NONE = -1; //The string does not contain parameter references

	/**
	 * Returns the number of the highest parameter this runtime value references. For example, a value with "stuff {0} stuff {2} stuff"
	 * would return 2. A value with "no parameters here" would return -1 (not found), and one with "just the {0}" would return 0.
	 */
	int getMaxParameterReference(final @NotNull ComponentContext componentContext);

	void setMaxParameterRef(int number);
}

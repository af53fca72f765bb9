package com.raldaro.wcf.components.input;

import com.raldaro.wcf.core.component.ComponentContext;

import org.jetbrains.annotations.NotNull;

/**
 * View component that renders a single toggleable checkbox.
 */
public interface BooleanComponent extends InputComponent {

	// - INSTANCE METHODS -------------------------------------------------------------------------

	/**
	 * Determine whether the checkbox is checked.
	 *
	 * @param componentContext
	 * @return
	 */
	boolean isChecked(@NotNull final ComponentContext componentContext);

}

package com.raldaro.wcf.components.input;

import com.raldaro.wcf.core.component.ComponentContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * View component that renders an editable text input representing a number.
 */
public interface NumberComponent extends InputComponent {

	// - PUBLIC CONSTANTS -------------------------------------------------------------------------

	/** Config property representing the precision digits of the number. */
	String PRECISION = "precision";

	/** Config property representing the minimum value for the number type. */
	String MIN_VALUE = "minValue";

	/** Config property representing the maximum value for the number type. */
	String MAX_VALUE = "maxValue";

	// - INSTANCE METHODS -------------------------------------------------------------------------

    int getPrecisionDigit();

	/**
	 * Get the number type to render.
	 *
	 *
	 * @param componentContext
	 *
	 * @return
	 */
	@Nullable String getType(@NotNull final ComponentContext componentContext);

	/**
	 * Get the min value configured for this number component.
	 *
	 *
	 * @param componentContext
	 *
	 * @return
	 */
	@Nullable Number getConfiguredMin(@NotNull final ComponentContext componentContext);

	/**
	 * Get the min value based on the type of number component.
	 *
	 *
	 * @param componentContext
	 *
	 * @return
	 */
	@NotNull Number getTypeMin(@NotNull final ComponentContext componentContext);

	/**
	 * Get the max value configured for this number component.
	 *
	 *
	 * @param componentContext
	 *
	 * @return
	 */
	@Nullable Number getConfiguredMax(@NotNull final ComponentContext componentContext);

	/**
	 * Get the max value based on the type of number component.
	 *
	 *
	 * @param componentContext
	 *
	 * @return
	 */
	@NotNull Number getTypeMax(@NotNull final ComponentContext componentContext);

}

// End of interface NumberComponent

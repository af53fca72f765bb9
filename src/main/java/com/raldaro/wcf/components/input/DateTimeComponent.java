package com.raldaro.wcf.components.input;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.util.component.DateUtils;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * View component that renders an editable date input.
 */
public interface DateTimeComponent extends InputComponent {

	// - PUBLIC CONSTANTS -------------------------------------------------------------------------

	/** Key to which to submit form input value. */
	String DATE_TIME = "_dateTime";

	// - INSTANCE METHODS -------------------------------------------------------------------------

	/**
	 * Get the date fields to render.
	 *
	 * @return
	 */
	@NotNull DateUtils.DateFields getFields();

	/**
	 * Get the length to render.
	 *
	 * @return
	 */
	@NotNull DateUtils.DateLength getLength();

	/**
	 * Get the date to present.
	 *
	 *
	 * @param componentContext
	 *
	 * @return
	 */
	@NotNull Date getDate(@NotNull final ComponentContext componentContext);

}

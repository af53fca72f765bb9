package com.raldaro.wcf.components.input;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.data.messages.StatusMessage;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base interface for all input components.
 */
public interface InputComponent extends ViewComponent {

	// - PUBLIC CONSTANTS -------------------------------------------------------------------------

	/** Update action. */
	String UPDATE_ACTION = "update";

    /** Label for the view */
    final String LABEL = "label";

    /** Required */
    final String REQUIRED = "required";

	// - INSTANCE METHODS -------------------------------------------------------------------------

	/**
	 * Determine whether or not to disable this component's input.
	 *
	 * @return
	 */
	boolean isDisabled();

    /**
     * Determine whether the component should render for form mode or non-form mode.
     *
     * @return
     */
    boolean isFormMode();

	/**
	 * Get the text representation of the component's value.
	 *
	 *
	 * @param componentContext
	 * @param config
	 *
	 * @return
	 */
	@Nullable String getValueAsText(@NotNull final ComponentContext componentContext, @NotNull final ConfigDataObject config);

	/**
	 * Process any form input from the component.
	 *
	 *
	 * @param componentContext
	 * @param messages
	 */
	void processFormInput(@NotNull final ComponentContext componentContext, @Nullable final List<StatusMessage> messages);

}

package com.raldaro.forge.ui.views.listeners;

import com.raldaro.forge.datasupport.events.EventEmitter;
import com.raldaro.forge.ui.core.entities.Entity;
import com.raldaro.forge.ui.core.lang.statements.CodeBlock;

import org.jetbrains.annotations.NotNull;

/**
 * Property change listeners monitor a single property for the changes in values.
 * They react on the property changed event to find whether the property of interest
 * was changed.
 *
 */
class PropertyChangeListener extends SingleEventListener
{
	/**
	 * Compared against arguments[1], the changed property's name.
	 */
	private final String property;

	/**
	 * Creates the listener.
	 *
	 * @param property The property name
	 * @param emitter The emitter of the property change event
	 * @param entity The entity that is the address space for the code block
	 * @param code The code to be executed upon the event
	 */
	public PropertyChangeListener(@NotNull final String property, @NotNull final EventEmitter emitter,
		@NotNull final Entity entity, @NotNull final CodeBlock code)
	{
		// Receives every propertyChanged event from the emitter. handleEvent filters by name and
		// passes the arguments to the code unchanged.
		super("propertyChanged", emitter, entity, code);

		this.property = property;
	}

	/**
	 * @see SingleEventListener#handleEvent(String, Object[])
	 */
	@Override
	public void handleEvent(@NotNull final String eventName, final Object... arguments)
	{
		// The listener needs to filter for the property changes of interest here.
		if (property.equals(arguments[1]))
			executeCode(arguments);
	}
}

package com.raldaro.forge.ui.views.listeners;

import com.raldaro.forge.datasupport.events.EventEmitter;
import com.raldaro.forge.ui.core.entities.Entity;
import com.raldaro.forge.ui.core.lang.statements.CodeBlock;

import org.jetbrains.annotations.NotNull;

/**
 * A listener that reacts on an event of an object.
 *
 */
class EventListener extends SingleEventListener
{
	/**
	 * Creates an event listener
	 */
	public EventListener(@NotNull final String eventName, @NotNull final EventEmitter emitter,
		@NotNull final Entity entity, @NotNull final CodeBlock code)
	{
		super(eventName, emitter, entity, code);
	}

	/**
	 * @see com.raldaro.forge.datasupport.events.Listener#handleEvent(String, Object[])
	 */
	@Override
	public void handleEvent(@NotNull final String eventName, final Object... arguments)
	{
		// Every delivered event runs the code unfiltered. Registration in attach already limits
		// delivery to the one event name.
		executeCode(arguments);
	}
}

package com.raldaro.forge.ui.views.listeners;

import com.raldaro.forge.datasupport.events.EventEmitter;
import com.raldaro.forge.ui.core.entities.Entity;
import com.raldaro.forge.ui.core.lang.statements.CodeBlock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * A listener on event emitters that are stored in a property of an object. This type of listener
 * will listen for property changes in order to constantly monitor the object that contains the
 * event emitter of interest.
 *
 */
class PropertyEventListener extends SingleEventListener
{
	private static final Log LOG = LogFactory.getLog(PropertyEventListener.class);

	private final String eventName;
	private final String property;

	private ManagedListener nestedListener;

	/**
	 * Creates a listener.
	 * @param eventName The name of the event to listen for on the target object
	 * @param property The name of the property to find the target object
	 * @param entity The entity that contains the property and owns the listener
	 * @param code The code to execute
	 */
	public PropertyEventListener(@NotNull final String eventName, @NotNull final String property,
		@NotNull final Entity entity, @NotNull final CodeBlock code)
	{
		// Registers for the entity's propertyChanged events, not for eventName. eventName is kept
		// for the nested listener on the held emitter.
		super("propertyChanged", entity, entity, code);
		this.eventName = eventName;
		this.property = property;
	}

	/**
	 * @see SingleEventListener#handleEvent(String, Object[])
	 */
	@Override
	public void handleEvent(@NotNull final String eventName, final Object... arguments)
	{
		// A change of the property only swaps the nested listener. The code runs solely through
		// that nested listener.
		if (property.equals(arguments[1]))
			attachNestedListener();
	}

	/**
	 * @see ManagedListener#attach()
	 */
	@Override
	public void attach()
	{
		super.attach();
		// Hooks up to the emitter the property holds right now.
		attachNestedListener();
	}

	/**
	 * @see ManagedListener#detach()
	 */
	@Override
	public void detach()
	{
		if (nestedListener != null)
		{
			// Remove the last listener
			nestedListener.detach();
			nestedListener = null;
		}

		super.detach();
	}

	/**
	 * Attaches a listener to the event emitter stored in the property.
	 */
	private void attachNestedListener()
	{
		// The old nested listener is dropped first, so only the current emitter is listened to.
		if (nestedListener != null)
		{
			nestedListener.detach();
			nestedListener = null;
		}

		final Object emitter = entity.get(property);
		// A null value attaches nothing silently. A value that is not an EventEmitter only logs a
		// warning.
		if (emitter instanceof EventEmitter)
		{
			nestedListener = new EventListener(eventName, (EventEmitter) emitter, entity, code);
			nestedListener.attach();
		}
		else if (emitter != null)
			LOG.warn("The property " + property + " does not contain an EventEmitter");
	}
}

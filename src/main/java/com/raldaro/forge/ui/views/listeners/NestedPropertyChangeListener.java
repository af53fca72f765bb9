package com.raldaro.forge.ui.views.listeners;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.datasupport.events.EventEmitter;
import com.raldaro.forge.ui.core.entities.Entity;
import com.raldaro.forge.ui.core.lang.statements.CodeBlock;
import com.raldaro.forge.ui.core.util.PathException;
import com.raldaro.forge.ui.core.util.PathUtils;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * Properties that are not directly on an object but nested in other objects. This
 * type of listener will monitor property access into the object hierarchy
 *
 */
class NestedPropertyChangeListener extends SingleEventListener
{
	private static final Log LOG = LogFactory.getLog(NestedPropertyChangeListener.class);

	private final Property property;
	private final List<Property> path;

	/**
	 * The last path element, e.g. c for [b, c]. The elements before it form intermediatePath,
	 * which is null for a one-element path.
	 */
	private Property actualProperty;
	private final List<Property> intermediatePath;

	private ManagedListener nestedListener;

	/**
	 * Creates the listener.
	 *
	 * @param property The property of the entity whose value is the start of the path
	 * @param path The list of properties that lead from the value of the property to the
	 * monitored property. The last property in the list is the property used for notifications
	 * @param emitter The bean that fires the property event
	 * @param entity The entity that is the address space for the code block
	 * @param code The code to be executed upon the event
	 */
	public NestedPropertyChangeListener(@NotNull final Property property, @NotNull final List<Property> path,
		@NotNull final EventEmitter emitter, @NotNull final Entity entity, @NotNull final CodeBlock code)
	{
		super("propertyChanged", emitter, entity, code);

		this.property = property;
		this.path = path;

		final int size = path.size();
		// The path must be non-empty, or this throws IndexOutOfBoundsException.
		actualProperty = path.get(size - 1);
		// subList is a view backed by path, not a copy.
		intermediatePath = size == 1 ? null : path.subList(0, size - 1);
	}

	/**
	 * @see SingleEventListener#handleEvent(String, Object[])
	 */
	@Override
	public void handleEvent(@NotNull final String eventName, final Object... arguments)
	{
		// The listener needs to filter for the property changes of interest here.
		if (property.getName().equals(arguments[1]))
		{
			// Property has changed, update the listener
			attachNestedListener();
			// arguments[0] holds the new value and arguments[1] the property name. The nested
			// listener is rebuilt first so it watches the new object, then the current leaf value
			// is forwarded so the code runs for the replacement.
			if (nestedListener != null)
			{
				// Resolve the leaf value from the event value and forward it to the nested listener.
				try
				{
					final Object value = arguments[0];
					Object object = value == null
						? null
						: intermediatePath == null ? value : PathUtils.evaluate(intermediatePath,
							value, null);
					// A null along the path forwards null as the value. A non-Structure is logged
					// and nothing is forwarded.
					if (object == null || object instanceof Structure)
					{
						final Object actualValue = object == null ? null : ((Structure) object)
							.get(actualProperty);
						// The forwarded arguments follow the propertyChanged layout: value, name,
						// owning object.
						nestedListener.handleEvent(eventName, new Object[] { actualValue,
							actualProperty.getName(), object });
					}
					else
					{
						LOG.warn("The object at " + PathUtils.toString(path) + " is not a data object");
					}
				}
				catch (final PathException e)
				{
					LOG.warn("Error evaluating path: " + PathUtils.toString(intermediatePath), e);
				}
			}
		}
	}

	/**
	 * @see ManagedListener#attach()
	 */
	@Override
	public void attach()
	{
		super.attach();
		// The root listener registers before the leaf listener.
		attachNestedListener();
	}

	/**
	 * @see ManagedListener#detach()
	 */
	@Override
	public void detach()
	{
		// The leaf listener goes first, so no nested registration outlives this listener.
		if (nestedListener != null)
		{
			// Remove the last listener
			nestedListener.detach();
			nestedListener = null;
		}

		super.detach();
	}

	/**
	 * Attaches a listener to the actual leaf property.
	 */
	private void attachNestedListener()
	{
		// The old leaf listener is dropped first, so at most one is registered at a time.
		if (nestedListener != null)
		{
			nestedListener.detach();
			nestedListener = null;
		}

		Object emitter = entity.get(property);
		// A null property value leaves no nested listener and logs nothing.
		if (intermediatePath != null && emitter != null)
		{
			try
			{
				emitter = PathUtils.evaluate(intermediatePath, emitter, null);
			}
			catch (final PathException e)
			{
				LOG.warn("Error evaluating path " + PathUtils.toString(intermediatePath), e);
				// A path failure leaves nestedListener null until the next change of the root
				// property.
				return;
			}
		}

		if (emitter instanceof EventEmitter)
		{
			nestedListener = new PropertyChangeListener(actualProperty.getName(), (EventEmitter) emitter, entity,
				code);
			nestedListener.attach();
		}
		else if (emitter != null)
			LOG.warn("The path " + PathUtils.toString(path) + " of the property " + property.getName() +
				" did not produce an EventEmitter");
	}
}

/*
 * Turns listener definitions into ManagedListener objects for one entity, with one visit method
 * per definition kind. The entity is both the default event emitter and the scope the listener
 * code runs in. When a property, tracker or child named by a definition cannot be resolved, the
 * visit returns null. The returned listeners are not attached here, except that a timer is
 * scheduled as soon as its listener is built.
 */
package com.raldaro.forge.ui.views.listeners;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.datasupport.events.EventEmitter;
import com.raldaro.forge.datasupport.util.BaseEventEmitter;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.entities.Entity;
import com.raldaro.forge.ui.core.entities.View;
import com.raldaro.forge.ui.core.lang.statements.CodeBlock;
import com.raldaro.forge.ui.core.module.listeners.EventListenerDefinition;
import com.raldaro.forge.ui.core.module.listeners.ListenerDefinitionVisitor;
import com.raldaro.forge.ui.core.module.listeners.PropertyChangeListenerDefinition;
import com.raldaro.forge.ui.core.module.listeners.TimerListenerDefinition;
import com.raldaro.forge.ui.core.module.listeners.TrackerFailedListenerDefinition;
import com.raldaro.forge.ui.core.module.listeners.TrackerListenerDefinition;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * Instantiates listener instances for the given entity from listener definitions of an entity definition.
 *
 */
public class ListenerFactory implements ListenerDefinitionVisitor<ManagedListener>
{
	private static final Log LOG = LogFactory.getLog(ListenerFactory.class);
	/**
	 * Passed to every created listener as the scope for its code block, and used as the emitter
	 * when a definition names no other source.
	 */
	private final Entity entity;

	/**
	 * Creates a listener factory for creating listeners for an entity.
	 * @param entity the entity that owns the created listeners
	 */
	public ListenerFactory(@NotNull final Entity entity)
	{
		this.entity = entity;
	}

	/**
	 * @see com.raldaro.forge.ui.core.module.listeners.ListenerDefinitionVisitor#visit(com.raldaro.forge.ui.core.module.listeners.EventListenerDefinition)
	 */
	@Override
	public ManagedListener visit(@NotNull final EventListenerDefinition listenerDefinition)
	{
		final String propertyName = listenerDefinition.getPropertyName();
		final String eventName = listenerDefinition.getEventName();
		final CodeBlock code = listenerDefinition.getCode();
		// With no property name, the entity's own events are heard. Otherwise a
		// PropertyEventListener follows whatever object the property holds and rebinds when that
		// value changes.
		if (propertyName == null)
		{
			// The entity itself is the event emitter
			return new EventListener(eventName, entity, entity, code);
		}
		else
			return new PropertyEventListener(eventName, propertyName, entity, code);
	}

	/**
	 * @see com.raldaro.forge.ui.core.module.listeners.ListenerDefinitionVisitor#visit(com.raldaro.forge.ui.core.module.listeners.PropertyChangeListenerDefinition)
	 */
	@Override
	public ManagedListener visit(@NotNull final PropertyChangeListenerDefinition listenerDefinition)
	{
		final List<String> path = listenerDefinition.getPath();
		final String propertyName = listenerDefinition.getPropertyName();
		final CodeBlock code = listenerDefinition.getCode();

		// A null or empty path means the property lives on the entity itself.
		if (path == null || path.isEmpty())
		{
			// The listener references a property directly
			return new PropertyChangeListener(propertyName, entity, entity, code);
		}
		else
		{
			// The listener references a property through an object path.

			// First validate the path
			Type objectType = entity.getType();
			// The first name is resolved on the entity's own type and each path name on the
			// previous value type. Example: property "address" with path ["city", "name"] looks up
			// address on the entity, city on address's type and name on city's type, giving
			// properties [city, name].
			final Property property = objectType.getProperty(propertyName);
			if (property == null)
			{
				LOG.warn("Property '" + propertyName + "' not found in type '" + objectType.getResolvablePath() + '\'');
				return null;
			}

			// Walk the path and collect the properties along it
			objectType = property.getValueType();
			// An unknown value type offers no properties to look up, so the walk cannot go on. The
			// check is by identity against the standard constant.
			if (objectType == StandardType.UNKNOWN)
			{
				LOG.warn("The type of the property '" + propertyName + "' is unknown");
				return null;
			}

			final List<Property> properties = new ArrayList<>(path.size());
			for (final String name : path)
			{
				final Property pathProperty = objectType.getProperty(name);
				if (pathProperty == null)
				{
					LOG.warn("Property '" + name + "' not found in type '" + objectType.getResolvablePath() + '\'');
					return null;
				}

				objectType = pathProperty.getValueType();
				if (objectType == StandardType.UNKNOWN)
				{
					LOG.warn("The type of the property '" + name + "' is unknown");
					return null;
				}

				properties.add(pathProperty);
			}

			// The start property is kept apart from the list, and the listener watches the last
			// list entry as the leaf.
			return new NestedPropertyChangeListener(property, properties, entity, entity, code);
		}
	}

	/**
	 * @see ListenerDefinitionVisitor#visit(TimerListenerDefinition)
	 */
	@Override
	public ManagedListener visit(@NotNull final TimerListenerDefinition listenerDefinition)
	{
		// Each timer gets its own fresh emitter. The TimerListener constructor schedules the
		// repeating task immediately, with the interval in seconds converted to milliseconds.
		return new TimerListener(listenerDefinition.getInterval(), new BaseEventEmitter(), entity,
			listenerDefinition.getCode());
	}

	/**
	 * @see ListenerDefinitionVisitor#visit(TrackerListenerDefinition)
	 */
	@Override
	public ManagedListener visit(@NotNull final TrackerListenerDefinition listenerDefinition)
	{
		// Find the tracker
		final String trackerName = listenerDefinition.getName();
		// The casts throw ClassCastException if the named values have other types; only absent
		// values lead to null.
		final EventEmitter trackerBean = (EventEmitter) entity.get(trackerName);

		final View trackedView = (View) entity.get(listenerDefinition.getChildName());
		// A missing tracker or child yields null without logging.
		if (trackerBean == null || trackedView == null)
			return null;
		else
			return new TrackerListener(trackerBean, trackedView, entity, listenerDefinition.getCode());
	}

	/**
	 * @see ListenerDefinitionVisitor#visit(TrackerFailedListenerDefinition)
	 */
	@Override
	public ManagedListener visit(@NotNull final TrackerFailedListenerDefinition listenerDefinition)
	{
		// Find the tracker
		final String trackerName = listenerDefinition.getName();
		final EventEmitter trackerBean = (EventEmitter) entity.get(trackerName);

		// Same lookup as the tracker case, but no tracked child is needed.
		if (trackerBean == null)
			return null;
		else
			return new TrackerFailedListener(trackerBean, entity, listenerDefinition.getCode());
	}
}

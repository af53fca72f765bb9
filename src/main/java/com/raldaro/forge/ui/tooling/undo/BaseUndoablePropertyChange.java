/*
 * Base for undoable edits of a single property on a writable object that belongs to an editable
 * definition. The constructor records the property's current value and the definition's timestamp
 * and state, so it must run before the change is applied. redoChange marks the definition as
 * touched, and subclasses then write their own value. undoChange puts all three recorded values
 * back.
 */
package com.raldaro.forge.ui.tooling.undo;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.ui.core.data.editable.Editable;
import com.raldaro.forge.ui.core.data.editable.ObjectState;

import java.util.Date;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public abstract class BaseUndoablePropertyChange extends UndoableChange
{
	protected final Editable definition;
	protected final Writable object;
	protected final Property property;
	/**
	 * Null both when the property was unset and when it held null; in either case undo resets the
	 * property.
	 */
	private final Object originalValue;
	private final Date originalTimestamp;
	private final ObjectState originalState;

	protected BaseUndoablePropertyChange(@NotNull Editable definition, @NotNull Writable object, @NotNull String property)
	{
		this.definition = definition;
		this.object = object;
		// The name is resolved to a Property on the object's type, while the get below still reads
		// by the string.
		this.property = object.getType().getExpectedProperty(property);
		this.originalValue = object.isSet(this.property) ? object.get(property) : null;

		this.originalTimestamp = definition.getTimestamp();
		this.originalState = definition.getState();
	}

	@Override
	public void redoChange()
	{
		// Subclasses call this first and then apply their own write.
		definition.setTimestamp(new Date());
		definition.setState(ObjectState.UNKNOWN);
	}

	@Override
	public void undoChange()
	{
		if (originalValue == null)
		{
			object.reset(property);
		}
		else
		{
			object.set(property, originalValue);
		}

		definition.setTimestamp(originalTimestamp);
		definition.setState(originalState);
	}

	@NotNull
	protected String getLabel(@NotNull final Locale locale)
	{
		// Example: an object whose "name" property gives "Main" in the locale is labelled "Main";
		// with no name property, or a null name, the type's name is used instead.
		String result = null;
		final Type objectType = object.getType();
		final Property name = objectType.getProperty("name");
		if (name != null)
		{
			Object label = object.get(name, locale);
			if (label != null)
			{
				result = label.toString();
			}
		}
		if (result == null)
		{
			result = objectType.getName();
		}
		return result;
	}
}

/*
 * Undoable assignment of a value to one property; undo writes back the value the base class
 * recorded, or resets the property if it had none.
 */
package com.raldaro.forge.ui.tooling.undo;

import com.raldaro.forge.data.Writable;
import com.raldaro.forge.ui.core.data.editable.Editable;
import com.raldaro.forge.ui.tooling.Constants;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UndoablePropertyChange extends BaseUndoablePropertyChange
{
	/**
	 * May be null, in which case redo writes null rather than resetting the property.
	 */
	private final Object value;

	public UndoablePropertyChange(@NotNull Editable definition, @NotNull Writable object, @NotNull String property,
	                              @Nullable Object value)
	{
		super(definition, object, property);
		this.value = value;
	}

	@Override
	public void redoChange()
	{
		// The definition's timestamp and state are updated before the value is written.
		super.redoChange();
		object.set(property, value);
	}

	@Override
	@NotNull
	public String getDescription(@NotNull final Locale locale)
	{
		// Built from the property name and the object's label from getLabel.
		return Constants.I18N.getString(locale, "setXonY", property.getName(), getLabel(locale));
	}
}

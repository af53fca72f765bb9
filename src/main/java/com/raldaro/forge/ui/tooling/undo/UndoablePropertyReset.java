/*
 * Undoable reset of one property to its unset state; undo writes back the value the base class
 * recorded, or resets again if the property had none.
 */
package com.raldaro.forge.ui.tooling.undo;

import com.raldaro.forge.data.Writable;
import com.raldaro.forge.ui.core.data.editable.Editable;
import com.raldaro.forge.ui.tooling.Constants;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class UndoablePropertyReset extends BaseUndoablePropertyChange
{
	public UndoablePropertyReset(@NotNull Editable definition, @NotNull Writable object, @NotNull String property)
	{
		super(definition, object, property);
	}

	@Override
	public void redoChange()
	{
		super.redoChange();
		// The reset happens after the base step has given the definition a new timestamp and
		// UNKNOWN state.
		object.reset(property);
	}

	@Override
	@NotNull
	public String getDescription(@NotNull final Locale locale)
	{
		// Has the same form as a property change description but uses the reset text.
		return Constants.I18N.getString(locale, "resetXonY", property.getName(), getLabel(locale));
	}
}

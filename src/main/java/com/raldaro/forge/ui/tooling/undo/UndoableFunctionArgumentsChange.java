/*
 * Undoable edit of a code function's type arguments. The constructor records the current
 * arguments, timestamp and state. Redo stamps the function with the current time and UNKNOWN state
 * and then installs the new arguments. Undo restores all three recorded values.
 */
package com.raldaro.forge.ui.tooling.undo;

import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.data.ConstructedType;
import com.raldaro.forge.ui.core.data.editable.ObjectState;
import com.raldaro.forge.ui.core.module.functions.CodeFunction;
import com.raldaro.forge.ui.tooling.Constants;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class UndoableFunctionArgumentsChange extends UndoableChange
{
	private final CodeFunction function;

	private final List<TypeArgument> value;

	/**
	 * Holds the list returned at construction, so this object must be created before the arguments
	 * are replaced.
	 */
	private final List<TypeArgument> originalValue;

	private final Date originalTimestamp;

	private final ObjectState originalState;

	public UndoableFunctionArgumentsChange(@NotNull final CodeFunction function, @NotNull final List<TypeArgument> value)
	{
		this.function = function;
		this.value = value;

		this.originalValue = function.getType().getTypeArguments();
		this.originalTimestamp = function.getTimestamp();
		this.originalState = function.getState();
	}

	@Override
	public void redoChange()
	{
		// Both redo and undo cast the function's type to ConstructedType, so a function whose type
		// is of another kind fails with ClassCastException.
		function.setTimestamp(new Date());
		function.setState(ObjectState.UNKNOWN);
		((ConstructedType) function.getType()).setTypeArguments(this.value);
	}

	@Override
	public void undoChange()
	{
		((ConstructedType) function.getType()).setTypeArguments(this.originalValue);
		function.setTimestamp(this.originalTimestamp);
		function.setState(this.originalState);
	}

	@Override
	@NotNull
	public String getDescription(@NotNull final Locale locale)
	{
		// The description uses the literal "typeArguments" as the property and the function's name
		// as the target.
		return Constants.I18N.getString(locale, "setXonY", "typeArguments", this.function.getName());
	}
}

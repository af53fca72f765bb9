/*
 * Base type for every entry the undo manager stores; each subclass supplies its redo step, its
 * undo step and a localized description.
 */
package com.raldaro.forge.ui.tooling.undo;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.datasupport.util.BaseStructure;
import com.raldaro.forge.ui.tooling.Constants;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class UndoableChange extends BaseStructure
{
	public static final Type TYPE = (Type) Constants.NAMESPACE.getObject("UndoableChange");

	protected UndoableChange()
	{
		super(TYPE);
	}

	/**
	 * The first application goes through redoChange, so applying a change and redoing it run the
	 * same code.
	 */
	public void doChange()
	{
		redoChange();
	}

	public abstract void redoChange();

	public abstract void undoChange();

	@NotNull
	public abstract String getDescription(@NotNull final Locale locale);

	protected Object getImpl(@NotNull final Property property, @NotNull final String propertyName,
	                         @Nullable final Locale locale)
	{
		if ("description".equals(propertyName))
		{
			// A null locale falls back to Locale.ROOT, so getDescription is never called with
			// null.
			return getDescription((locale == null) ? Locale.ROOT : locale);
		}
		// The description is the only property this base type answers, and any other name throws.
		throw new IllegalArgumentException("Unknown property requested: " + propertyName + ", type: " +
				                                   type.getResolvablePath());
	}
}

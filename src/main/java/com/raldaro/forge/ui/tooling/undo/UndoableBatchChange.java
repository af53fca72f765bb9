/*
 * Groups several changes into one step, so the undo manager records, undoes and redoes them as a
 * single entry.
 */
package com.raldaro.forge.ui.tooling.undo;

import com.raldaro.forge.ui.tooling.Constants;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class UndoableBatchChange extends UndoableChange
{
	private final List<UndoableChange> changeList;

	public UndoableBatchChange(@NotNull List<UndoableChange> changeList)
	{
		this.changeList = changeList;
	}

	@Override
	public void redoChange()
	{
		// Redo walks the list from first to last.
		for (UndoableChange change : changeList)
		{
			change.redoChange();
		}
	}

	@Override
	public void undoChange()
	{
		// Undo walks the list in that same order.
		for (UndoableChange change : changeList)
		{
			change.undoChange();
		}
	}

	/**
	 * Every batch has the same localized description, whatever changes it holds.
	 */
	@Override
	@NotNull
	public String getDescription(@NotNull final Locale locale)
	{
		return Constants.I18N.getString(locale, "setList");
	}
}

/*
 * Keeps two stacks: applied changes that can be undone, and undone changes that can be applied
 * again. add applies a change and records it, undo and redo move changes between the stacks and
 * run each change's undo or redo step, and clear empties both. After each of these, every
 * propertyChanged listener is sent snapshot copies of both lists, which can also be read as
 * properties.
 */
package com.raldaro.forge.ui.tooling.undo;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.datasupport.events.Listener;
import com.raldaro.forge.datasupport.util.BaseStructure;
import com.raldaro.forge.ui.tooling.Constants;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UndoManager extends BaseStructure
{
	public static final String UNDOABLE_CHANGES = "undoableChanges";

	public static final String REDOABLE_CHANGES = "redoableChanges";

	public static final Type TYPE = (Type) Constants.NAMESPACE.getObject("UndoManager");

	/**
	 * The oldest change comes first, and the last element is the next one to undo.
	 */
	private final LinkedList<UndoableChange> undoableChanges = new LinkedList<UndoableChange>();

	/**
	 * The first element is the next one to redo, which is the most recently undone change.
	 */
	private final LinkedList<UndoableChange> redoableChanges = new LinkedList<UndoableChange>();

	public UndoManager()
	{
		super(TYPE);
	}

	public void add(@NotNull final UndoableChange change)
	{
		// The change is applied before it is recorded, so a change whose doChange throws is never
		// added.
		change.doChange();
		undoableChanges.add(change);
		// Any new change throws away the redo history.
		redoableChanges.clear();
		emitPropertyChanged();
	}

	public void undo(@NotNull Integer count)
	{
		if (count < 1)
		{
			throw new IllegalArgumentException("The minimum changes to undo is 1");
		}
		// Both checks run before anything moves, so an invalid count leaves both lists as they
		// were.
		if (count > (undoableChanges.size()))
		{
			throw new IllegalArgumentException("Trying to undo too many changes");
		}
		// Example: with an undo list of [A, B, C], undo(2) undoes C and then B, leaving undo [A]
		// and redo [B, C]; redo(1) then applies B again, giving undo [A, B] and redo [C].
		for (int i = 0; i < count; i++)
		{
			UndoableChange change = undoableChanges.removeLast();
			change.undoChange();
			redoableChanges.addFirst(change);
		}
		emitPropertyChanged();
	}

	public void redo(@NotNull Integer count)
	{
		if (count < 1)
		{
			throw new IllegalArgumentException("The minimum changes to redo is 1");
		}
		if (count > redoableChanges.size())
		{
			throw new IllegalArgumentException("Trying to redo too many changes");
		}
		for (int i = 0; i < count; i++)
		{
			UndoableChange change = redoableChanges.removeFirst();
			change.redoChange();
			undoableChanges.addLast(change);
		}
		emitPropertyChanged();
	}

	public void clear()
	{
		undoableChanges.clear();
		redoableChanges.clear();
		emitPropertyChanged();
	}

	protected Object getImpl(@NotNull final Property property, @NotNull final String propertyName,
	                         @Nullable final Locale locale)
	{
		if (UNDOABLE_CHANGES.equals(propertyName))
		{
			return undoableChanges;
		}
		if (REDOABLE_CHANGES.equals(propertyName))
		{
			return redoableChanges;
		}
		// Only the two list names are known here; any other name throws.
		throw new IllegalArgumentException("Unknown property requested: " + propertyName + ", type: " +
				                                   type.getResolvablePath());
	}

	private void emitPropertyChanged()
	{
		// Listeners get copies, so a list they keep does not change when the stacks change later.
		ArrayList<UndoableChange> undoableCopy = new ArrayList<UndoableChange>(undoableChanges);
		Object[] undoableArgs = new Object[]{undoableCopy, UNDOABLE_CHANGES, this};
		ArrayList<UndoableChange> redoableCopy = new ArrayList<UndoableChange>(redoableChanges);
		Object[] redoableArgs = new Object[]{redoableCopy, REDOABLE_CHANGES, this};
		// Each listener receives two events, the undo list first, each with the new value, the
		// property name and this manager as arguments.
		for (Listener listener : getListeners("propertyChanged"))
		{
			listener.handleEvent("propertyChanged", undoableArgs);
			listener.handleEvent("propertyChanged", redoableArgs);
		}
	}
}

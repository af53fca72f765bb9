/*
 * Tests UndoManager over changes to one item that an EditableType marks as edited. setUp builds,
 * for each test, a definition, an item whose type has a string-list names and a string label,
 * names set to [a, b], and an empty manager. Adding a change applies it; undo and redo take a step
 * count. The tests check list and property edits, the definition's state and timestamp across
 * undo, a batch undone as one step, and that a new change drops the redo history.
 */
package com.raldaro.forge.ui.tooling.undo;

import com.raldaro.forge.data.Writable;
import com.raldaro.forge.ui.core.data.SimpleNamespace;
import com.raldaro.forge.ui.core.data.SimpleWritable;
import com.raldaro.forge.ui.core.data.StandardProperty;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.editable.EditableType;
import com.raldaro.forge.ui.core.data.editable.ObjectState;
import com.raldaro.forge.ui.ForgeTestTypes;
import com.raldaro.forge.ui.tooling.editors.BaseTableModel;

import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class UndoManagerTest {
    /**
     * The definition passed to each change; its state and timestamp show whether the item counts
     * as edited.
     */
    private EditableType definition;
    private Writable item;
    private UndoManager manager;

    @Before
    public void setUp() {
        ForgeTestTypes.install();
        SimpleNamespace ns = new SimpleNamespace("undotest", StandardType.ROOT, getClass().getClassLoader());
        definition = new EditableType("Edited", ns, StandardType.STRUCTURE);
        StandardType itemType = new StandardType("Item", ns, StandardType.STRUCTURE);
        itemType.addProperty(new StandardProperty("names", StandardType.STRING_LIST));
        itemType.addProperty(new StandardProperty("label", StandardType.STRING));
        item = new SimpleWritable(itemType);
        // names starts as [a, b]; label is left unset, which the batch test relies on.
        item.set("names", Arrays.asList("a", "b"));
        manager = new UndoManager();
    }

    @Test
    public void editsAListPropertyAndUndoesAndRedoesIt() {
        Date stamp = new Date(0);
        definition.setTimestamp(stamp);
        // Replaces the element a with c at its index, [a, b] becoming [c, b]; adding the change to
        // the manager applies it.
        manager.add(BaseTableModel.updateListProperty(definition, item, "names", "a", "c"));
        assertEquals(Arrays.asList("c", "b"), item.get("names"));
        // Applying the change marks the definition UNKNOWN.
        assertEquals(ObjectState.UNKNOWN, definition.getState());

        manager.undo(1);
        assertEquals(Arrays.asList("a", "b"), item.get("names"));
        // Undo puts back the very Date object set before the change and returns the state to
        // VALID.
        assertSame(stamp, definition.getTimestamp());
        assertEquals(ObjectState.VALID, definition.getState());

        manager.redo(1);
        assertEquals(Arrays.asList("c", "b"), item.get("names"));
    }

    @Test
    public void undoesABatchAsOneStepAndANewChangeDropsTheRedoHistory() {
        manager.add(new UndoableBatchChange(Arrays.<UndoableChange>asList(
                new UndoablePropertyChange(definition, item, "label", "x"),
                BaseTableModel.updateListProperty(definition, item, "names", null, "c"))));
        assertEquals("x", item.get("label"));
        assertEquals(Arrays.asList("a", "b", "c"), item.get("names"));

        manager.undo(1);
        assertNull(item.get("label"));
        // Undoing the label change unsets the property rather than storing null in it.
        assertFalse(item.isSet(item.getType().getProperty("label")));
        assertEquals(Arrays.asList("a", "b"), item.get("names"));

        manager.redo(1);
        assertEquals("x", item.get("label"));
        manager.undo(1);
        // The label change is undone again, so one redo step is pending when this reset is added.
        manager.add(new UndoablePropertyReset(definition, item, "names"));
        assertNull(item.get("names"));
        try {
            // The reset cleared the redo history, so redo(1) has no step left and throws
            // IllegalArgumentException.
            manager.redo(1);
            fail("the redo history is dropped by a new change");
        } catch (IllegalArgumentException expected) {
        }
        // Undoing the reset restores the list the reset removed.
        manager.undo(1);
        assertEquals(Arrays.asList("a", "b"), item.get("names"));
    }
}

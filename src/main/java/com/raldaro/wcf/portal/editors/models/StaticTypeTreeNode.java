package com.raldaro.wcf.portal.editors.models;

import com.raldaro.wcf.portal.components.table.treetable.SimpleTreeTableNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An entry of a static list in the list editor, or the row that adds an entry.
 */
public class StaticTypeTreeNode extends SimpleTreeTableNode {
    private final boolean addNode;
    private Object value;

    public StaticTypeTreeNode(@NotNull String uniqueId, @NotNull String text, @Nullable Object value, boolean addNode) {
        super(uniqueId, text, !addNode);
        this.value = value;
        this.addNode = addNode;
    }

    public boolean isAddNode() {
        return addNode;
    }

    @Nullable
    public Object getValue() {
        return value;
    }

    public void setValue(@Nullable Object value) {
        this.value = value;
    }
}

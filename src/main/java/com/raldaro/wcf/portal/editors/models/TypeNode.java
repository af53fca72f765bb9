package com.raldaro.wcf.portal.editors.models;

import com.raldaro.wcf.portal.components.tree.SimpleTreeNode;

import org.jetbrains.annotations.NotNull;

/**
 * A node of the type tree; nodes added below it are registered with the model, so their ids
 * resolve, and removed from it again when it is cleared.
 */
public class TypeNode extends SimpleTreeNode {
    private final TypeTreeModel model;

    public TypeNode(@NotNull TypeTreeModel model, @NotNull String uniqueId, @NotNull String text, boolean selectable) {
        super(uniqueId, text, selectable);
        this.model = model;
    }

    @NotNull
    public TypeTreeModel getModel() {
        return model;
    }

    @Override
    public void addChild(SimpleTreeNode child) {
        super.addChild(child);
        model.addNode(child);
    }

    @Override
    public SimpleTreeNode removeChild(String id) {
        SimpleTreeNode child = super.removeChild(id);
        if (child != null) {
            model.removeNode(id);
        }
        return child;
    }

    @Override
    public void clear() {
        for (SimpleTreeNode child : getChildren()) {
            child.clear();
            model.removeNode(child.getUniqueId());
        }
        super.clear();
    }
}

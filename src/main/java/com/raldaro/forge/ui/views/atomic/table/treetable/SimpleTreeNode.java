/*
 * Abstract tree node with a unique id, a parent link and a depth level; addChild points the child
 * at this node and recomputes the child's level as this node's level plus one, while a node
 * without a parent stays at level 0.
 */
package com.raldaro.forge.ui.views.atomic.table.treetable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SimpleTreeNode {

    private int level = 0;

    private SimpleTreeNode legalParent;
    private String uniqueId;

    protected SimpleTreeNode(@NotNull String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void addChild(final @NotNull SimpleTreeNode child) {
        child.legalParent = this;
        child.updateLevels();
    }

    /**
     * Only this node's level is recomputed, so children already attached under it keep their old
     * levels until their own updateLevels runs.
     */
    public void updateLevels() {
        level = legalParent == null ? 0 : legalParent.level+1;
    }

    public @Nullable SimpleTreeNode getParent() {
        return legalParent;
    }

    public @NotNull String getUniqueId() {
        return uniqueId;
    }

}

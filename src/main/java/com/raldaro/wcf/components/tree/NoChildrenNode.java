/*
 * Leaf node that only carries a DataPoint; DataObjectTreeNode uses it as a placeholder or error
 * child, and it never expands or allows children.
 */
package com.raldaro.wcf.components.tree;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;

import org.jetbrains.annotations.NotNull;

public class NoChildrenNode extends TreeComponentNode {

    private DataPoint value;

    /**
     * dummy no data node
     */
    public NoChildrenNode(@NotNull DataPoint value, @NotNull final AbstractTreeComponentModel treeModel, @NotNull final TreeComponentNode parentNode, @NotNull final String uniqueId) {
        super(treeModel, parentNode);
        this.value = value;
        // The caller supplies the whole id, e.g. the parent's id plus "/noChildren", rather than
        // having it derived from the parent.
        this.uniqueId = uniqueId;
    }

    public void setValue(@NotNull DataPoint value) {
        this.value = value;
    }


    @Override
    protected void expand(@NotNull ComponentContext componentContext) {
    }


    @Override
    public boolean allowsChildren(@NotNull ComponentContext componentContext) {
        return false;
    }

    @Override
    @NotNull
    public DataPoint getObject() {
        return value;
    }


}

/*
 * The top-level tree node, with id "Root". Its children come from the list given at construction
 * rather than from a descriptor closure, so it always reports children and passes a null
 * descriptor when creating them.
 */
package com.raldaro.forge.ui.views.atomic.table.treetable.widget;

import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.ui.views.atomic.table.treetable.SimpleTreeNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RootWidgetTreeNode extends WidgetTreeNode {
    public static final String ROOT_ID = "root";
    private final @NotNull
    List<?> data;

    public RootWidgetTreeNode(@NotNull TreeTable treeTable, @NotNull List<?> list) {
        super(treeTable, "Root");
        data = list;
    }

    @Override
    protected boolean hasChildren() {
        return true;
    }

    protected List<?> getDataList(@Nullable NodeDescriptor dataType, @Nullable String sortColumnId)
            throws InvocationException {
        // Ignores the descriptor and the sort column and returns the same list every time, so the
        // root's children keep the given list's order.
        return data;
    }

    /**
     * Creates the children asynchronously on first access and returns the ones known so far.
     */
    public @NotNull
    List<? extends SimpleTreeNode> getChildren() {
        if (expanded == false) {
            // A null descriptor is passed because this node's getDataList does not use one.
            createChildrenInSeparateThread(null);
        }
        return Collections.unmodifiableList(new ArrayList<SimpleTreeNode>(children.values()));
    }

    /**
     * Like getChildren, but creates the children synchronously, so they are all present in the
     * returned snapshot.
     */
    public List<? extends SimpleTreeNode> getChildrenInSameThread() {
        if (expanded == false) {
            createChildrenInSameThread(null);
        }
        return Collections.unmodifiableList(new ArrayList<SimpleTreeNode>(children.values()));
    }

}

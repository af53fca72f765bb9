/*
 * Placeholder tree node for a parent whose children are being sorted; it holds that parent and
 * returns the sorting postfix id, and SimpleTreeTable renders its row with a sorting message.
 */
package com.raldaro.forge.ui.views.atomic.table.treetable;

import org.jetbrains.annotations.NotNull;

public class SortingNode implements TmpNode {

    private final Object parentNode;

    public SortingNode(final @NotNull Object parentNode) {
        this.parentNode = parentNode;
    }

    @Override
    public @NotNull Object getParentNode() {
        return parentNode;
    }

    @Override
    public @NotNull String getPostfixId() {
        return SimpleTreeTable.TMP_SORTING_NODE;
    }
}

/*
 * Placeholder tree node for a parent whose children are still loading; it holds that parent and
 * returns the loading postfix id, and SimpleTreeTable renders its row with a loading message.
 */
package com.raldaro.forge.ui.views.atomic.table.treetable;

import org.jetbrains.annotations.NotNull;

public class LoadingNode implements TmpNode {

    private final Object parentNode;

    public LoadingNode(final @NotNull Object parentNode) {
        this.parentNode = parentNode;
    }

    @Override
    public @NotNull Object getParentNode() {
        return parentNode;
    }

    @Override
    public @NotNull String getPostfixId() {
        return SimpleTreeTable.TMP_LOADING_NODE;
    }
}

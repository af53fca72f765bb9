package com.raldaro.wcf.portal.components.table.treetable;

import org.jetbrains.annotations.NotNull;

/**
 * a node to facilitate the loading of child nodes from the server
 */
class LoadingNode implements TmpNode {
    private final Object parentNode;

    LoadingNode(@NotNull Object parentNode) {
        this.parentNode = parentNode;

    }

    @Override
    @NotNull
    public Object getParentNode() {
        return parentNode;
    }

    @Override
    @NotNull
    public String getPostfixId() {
        // A fixed suffix, distinct from PDIndicatorNode's, so the two temporary node kinds stay
        // distinguishable.
        return "_tmpLoadingNode";
    }
}

/*
 * Placeholder node that keeps the parent it was created for and, through TmpNode, gives the fixed
 * id postfix "_pdIndicator".
 */
package com.raldaro.wcf.portal.components.table.treetable;

import org.jetbrains.annotations.NotNull;

/**
 * a temporary node used as a progress indicator
 */
class PDIndicatorNode implements TmpNode {
    private final Object parentNode;

    PDIndicatorNode(@NotNull Object parentNode) {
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
        return "_pdIndicator";
    }
}

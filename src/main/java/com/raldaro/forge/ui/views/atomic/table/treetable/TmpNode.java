package com.raldaro.forge.ui.views.atomic.table.treetable;

import org.jetbrains.annotations.NotNull;

/**
 * Placeholder row tied to a real parent node, identified by a fixed postfix id.
 */
public interface TmpNode {

    @NotNull Object getParentNode();

    /** Returns postfix id of tmp node.
     *
     * @return postfix id of tmp node
     */
    @NotNull
    String getPostfixId();

}

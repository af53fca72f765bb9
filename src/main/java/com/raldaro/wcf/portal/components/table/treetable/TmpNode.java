package com.raldaro.wcf.portal.components.table.treetable;

import org.jetbrains.annotations.NotNull;

/**
 * Internal usage interface to simplify ids for the PDIndicator and LoadingNodes for
 * the table & tree controls.
 */
interface TmpNode {

    /**
     * The parent node of this tmp node
     * @return The parent node
     */
    @NotNull
    Object getParentNode();

    /**
     * The postfix character(s) to append to the parent node id
     * @return the postfix
     */
    @NotNull
    String getPostfixId();
}

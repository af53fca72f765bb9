package com.raldaro.wcf.components.tree;

/**
 * Type of parent node
 */
public enum ParentNodeStyle {

    /**
     * Usual logic - if object has child nodes
     */
    parentIfHasChildren,

    /**
     * Always show node as parent
     */
    alwaysParent,

    /**
     * Alway show node as leaf
     */
    alwaysLeaf

}

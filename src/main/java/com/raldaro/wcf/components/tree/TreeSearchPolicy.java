package com.raldaro.wcf.components.tree;

/**
 * Type of tree init search policy
 */
public enum TreeSearchPolicy {

    /**
     * Search will be performed in all tree
     */
    allTree,

    /**
     * Search will be performed for specific number of levels
     */
    useMaxSearchDepthProperty,

    /**
     * search value is not used at all
     */
    nothing,

    /**
     * child nodes will be initially collapsed
     */
    noInitExpand

}

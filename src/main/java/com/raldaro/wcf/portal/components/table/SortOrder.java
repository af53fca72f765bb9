package com.raldaro.wcf.portal.components.table;

/**
 * Possible sort orders.
 */
public enum SortOrder
{
    /**
     * Sort in ascending order.
     */
    ASCENDING,
    /**
     * Sort in descending order.
     */
    DESCENDING
}

package com.raldaro.wcf.portal.components.table;

/**
 * Constant names are lowercase, so valueOf needs exactly "top" or "bottom".
 */
public enum SummaryRowPosition {
    /**
     * The summary row is placed at the top of the table.
     */
    top,

    /**
     * The summary row is placed at the bottom of the table.
     */
    bottom;
}

package com.raldaro.wcf.components.table2;

/** Where the simple search field of a table stands. */
public enum SimpleSearchPosition {
    left, right
}

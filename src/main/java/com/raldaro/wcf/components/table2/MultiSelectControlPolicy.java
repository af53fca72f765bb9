package com.raldaro.wcf.components.table2;

/** Where the select-all controls of a multiple selection table stand. */
public enum MultiSelectControlPolicy {
    columnHeader, toolbar, toolbarAndColumnHeader
}

package com.raldaro.wcf.components.table2;

/** Where a table shows its column customizer. */
public enum CustomizerPosition {
    none, header, toolbar, aboveScrollbar
}

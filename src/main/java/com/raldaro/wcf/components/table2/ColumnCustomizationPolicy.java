package com.raldaro.wcf.components.table2;

/** How users choose a table's columns: not at all, in a popup or in a dialog that also orders them. */
public enum ColumnCustomizationPolicy {
    none, popup, dialog
}

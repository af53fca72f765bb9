package com.raldaro.wcf.components.table2;

/** Which columns draw bar renderers: as each renderer says, or only the sorted column. */
public enum BarRendererPolicy {
    rendererDependent, onlySortedColumn
}

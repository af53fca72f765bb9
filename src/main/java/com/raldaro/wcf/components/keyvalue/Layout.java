package com.raldaro.wcf.components.keyvalue;

/**
 * How a key-value item is laid out: label, value and state in cells (grid; grid2 puts the state
 * first), or the value over its state (overlay).
 */
public enum Layout {
    grid, grid2, overlay
}

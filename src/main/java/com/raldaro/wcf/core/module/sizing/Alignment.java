package com.raldaro.wcf.core.module.sizing;

/**
 * Options for controlling how components are aligned vertically and horizontally.
 */
public enum Alignment
{
    /**
     * Align to the start (top or left) of the parent container.
     */
    start,
    /**
     * Align to the center (vertically or horizontally) of the parent container.
     */
    middle,
    /**
     * Align to the end (bottom or right) of the parent container.
     */
    end
}

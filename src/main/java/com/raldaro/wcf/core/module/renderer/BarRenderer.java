/*
 * Declares one query that returns the bar area width as an int.
 */
package com.raldaro.wcf.core.module.renderer;

public interface BarRenderer {
    int getBarAreaWidth();
}

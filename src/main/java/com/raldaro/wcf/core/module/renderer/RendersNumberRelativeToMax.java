/*
 * Lets a renderer report whether it needs the maximum value to render numbers.
 */
package com.raldaro.wcf.core.module.renderer;

public interface RendersNumberRelativeToMax {
    boolean needsMaxValue();
}

/*
 * Element held in the tree, with a parent name and x1, y1, x2, y2 bounds.
 */
package com.raldaro.forge.ui.core.module.map;

import org.jetbrains.annotations.NotNull;

public interface MapElement {
    @NotNull String getParentName();
    @NotNull Double[] getBounds();
}

/*
 * Declares a palette: entries reached by index up to a size, the index that belongs to a color,
 * and minor palettes or colors derived from an index or a base color.
 */
package com.raldaro.wcf.core.component.theme;

import java.awt.Color;

import org.jetbrains.annotations.NotNull;

public interface Palette {
	PaletteEntry getEntry(int index);

	int getSize();

	Palette getMinorPalette(int index);

	Palette getMinorPalette(@NotNull Color baseColor);

	int getColorIndex(@NotNull final Color color);

	Color getMinorColor(@NotNull Color baseColor);
}

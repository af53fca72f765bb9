/*
 * Declares a named theme object that also links to its hole and envelope entries.
 */
package com.raldaro.wcf.core.component.theme;

public interface PaletteEntry
extends ThemeObject
{
	String getName();

	PaletteEntry getHolePaletteEntry();
	PaletteEntry getEnvelopePaletteEntry();
}

/*
 * Declares a node of theme settings read by name: nested objects, strings, integers, floats,
 * lengths and their units, fonts, colors and palettes. Fill, line and symbol settings can be read
 * as config enums for a given ConfigType, or a line pattern can be applied straight to a
 * JCLineStyle.
 */
package com.raldaro.wcf.core.component.theme;

import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigType;
import com.raldaro.wcf.core.types.Length;
import com.raldaro.wcf.jclass.util.style.JCLineStyle;

import java.awt.Color;
import java.awt.Font;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ThemeObject
{
	ThemeObject get(String name);

	String getString(String name);

	Integer getInteger(String name);

	Float getFloat(String name);

	Length getLength(String name);

	Length.Unit getUnits(String name);

	Font getFont();

	Font getFont(String fontFamily);

	Color getColor();

	/**
	 * Only this named color lookup is marked nullable, so callers must handle a missing color.
	 */
	@Nullable
	Color getColor(@NotNull String name);

	Palette getPalette(String name);

	PaletteEntry getOscillatingEntry(int index);

	List<PaletteEntry> getEntryListFromPalette();

	int getFillPattern();

	ConfigDataObject getFillPatternAsEnum(ConfigType configType);

	ConfigDataObject getLinePatternAsEnum(ConfigType configType);

	void applyLinePattern(JCLineStyle jcLineStyle);

	ConfigDataObject getSymbolShapeAsEnum(ConfigType configType);
}

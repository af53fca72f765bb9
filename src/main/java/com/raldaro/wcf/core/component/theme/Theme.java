/*
 * Declares a theme: a named, sized source of theme objects, strings and palettes, looked up by
 * name with an optional category, plus access to its resource files and their modification times.
 * The path and request-URL methods give locations for the theme's resources.
 */
package com.raldaro.wcf.core.component.theme;

import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Theme
{
	static final String THEMES_PREFIX = "themes/";

	@NotNull
	String getName();

	@NotNull
	Size getSize();

	@NotNull
	StringBuilder appendPath(@NotNull StringBuilder path);

	/**
	 * Unlike the StringBuilder variant, this one declares IOException because Appendable.append
	 * may throw it.
	 */
	@NotNull
	Appendable appendPath(@NotNull Appendable path)
		throws IOException;

	@NotNull
	String getRequestUrl();

	@NotNull
	String getRequestUrl(@Nullable String subPath);

	@Nullable
	ThemeObject get(@NotNull String name);

	@Nullable
	ThemeObject get(@Nullable String category, @NotNull String name);

	@Nullable
	ThemeObject get(@Nullable String category, @NotNull String name, boolean lookupSiblingThemes);

	@Nullable
	String getString(@NotNull String name);

	@Nullable
	String getString(@Nullable String category, @NotNull String name);

	@NotNull
	Palette getPalette(@NotNull String name);

	@NotNull
	Palette getPalette(@Nullable String category, @NotNull String name);

	@Nullable
	InputStream getFile(@NotNull ThemeResource themeResource);

	long getLastModified(@NotNull ThemeResource themeResource);

	/**
	 * A theme has exactly one of these three sizes, as returned by getSize.
	 */
	enum Size
	{
		SMALL,
		NORMAL,
		LARGE
	}
}

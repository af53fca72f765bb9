/*
 * Base for theme files whose key is a prefix, the theme name, the location path and the file path
 * joined by slashes. Subclasses supply only the prefix.
 */
package com.raldaro.wcf.core.theme;

import com.raldaro.wcf.core.component.theme.Theme;

import org.jetbrains.annotations.NotNull;

abstract class NonCoreThemeResource extends ThemeResourceImpl {
    protected NonCoreThemeResource(@NotNull Theme theme, @NotNull String path) {
        super(theme, path);
    }

    protected abstract void appendPathPrefix(@NotNull StringBuilder sb);

    @NotNull
    protected String getResourcePath(@NotNull ResourceLocation location) {
        StringBuilder sb = new StringBuilder(80);

        appendPathPrefix(sb);

        String themeName = location.getTheme();
        // An empty theme name or a null location path is skipped. Prefix "p/", theme "dark", path
        // "css" and file "a.css" give "p/dark/css/a.css".
        if (themeName.length() != 0) {
            sb.append(themeName).append('/');
        }

        String p = location.getPath();
        if (p != null) {
            sb.append(p).append('/');
        }

        return sb.append(path).toString();
    }
}

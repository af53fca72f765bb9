/*
 * Serves a file from the core theme. Both the stream and the modification time are delegated to
 * the ResourceLoader that ThemeManager returns for the location's theme name, together with the
 * location and this resource's path.
 */
package com.raldaro.wcf.core.theme;

import com.raldaro.wcf.core.component.theme.Theme;

import java.io.InputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class CoreThemeResource extends ThemeResourceImpl {
    public CoreThemeResource(@NotNull Theme theme, @NotNull String path) {
        super(theme, path);
    }

    @Override
    @NotNull
    public String getDescription() {
        return path + " for theme " + theme.toString();
    }

    @Override
    @Nullable
    public InputStream getInputStream(@NotNull ResourceLocation location) {
        return getResourceLoader(location).getInputStream(location, path);
    }

    @Override
    public long getModifiedTime(@NotNull ResourceLocation location) {
        return getResourceLoader(location).getModifiedTime(location, path);
    }

    @NotNull
    protected ResourceLoader getResourceLoader(@NotNull ResourceLocation location) {
        return ThemeManager.getCoreThemeLoader(location.getTheme());
    }
}

package com.raldaro.wcf.core.theme;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Where a theme resource is looked up: a theme name (empty for the base) and an optional directory
 * of the theme hierarchy.
 */
public class ResourceLocation {
    protected final String theme;
    protected final String path;

    public ResourceLocation(@NotNull String theme, @Nullable String path) {
        this.theme = theme;
        this.path = path;
    }

    @NotNull
    public String getTheme() {
        return theme;
    }

    @Nullable
    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ResourceLocation that = (ResourceLocation) o;
        return theme.equals(that.theme) && (path == null ? that.path == null : path.equals(that.path));
    }

    @Override
    public int hashCode() {
        return 31 * theme.hashCode() + (path != null ? path.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "theme: \"" + theme + "\", path: \"" + path + '"';
    }
}

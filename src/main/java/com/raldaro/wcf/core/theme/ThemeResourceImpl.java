/*
 * Base for resources found by a theme search. It holds the owning theme and the resource path,
 * while subclasses supply a description, an input stream and a modified time for a given
 * ResourceLocation.
 */
package com.raldaro.wcf.core.theme;

import com.raldaro.wcf.core.component.theme.Theme;
import com.raldaro.wcf.core.component.theme.ThemeResource;

import java.io.InputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Representation of a resource from a theme search.
 *
 */
abstract class ThemeResourceImpl implements ThemeResource {
    protected final Theme theme;
    protected final String path;

    protected ThemeResourceImpl(@NotNull Theme theme, @NotNull String path) {
        this.theme = theme;
        this.path = path;
    }

    @NotNull
    public Theme getTheme() {
        return theme;
    }

    @NotNull
    public String getPath() {
        return path;
    }

    /**
     * Returns null unless a subclass overrides it.
     */
    @Nullable
    public String getComponentId() {
        return null;
    }

    @NotNull
    abstract String getDescription();

    @Nullable
    abstract InputStream getInputStream(@NotNull ResourceLocation resourceLocation);

    abstract long getModifiedTime(@NotNull ResourceLocation resourceLocation);

    /**
     * Equality uses only path and theme, not the concrete subclass or component id, so different
     * subclasses with the same theme and path compare equal; hashCode uses the same two fields.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof ThemeResourceImpl)) {
            return false;
        }

        ThemeResourceImpl that = (ThemeResourceImpl) o;

        return path.equals(that.path) && theme.equals(that.theme);
    }

    public int hashCode() {
        int result = theme.hashCode();

        result = 31 * result + path.hashCode();

        return result;
    }

    public String toString() {
        return "themeId: " + theme + " path: " + path;
    }
}

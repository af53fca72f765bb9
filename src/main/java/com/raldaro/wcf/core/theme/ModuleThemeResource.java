/*
 * Represents a theme file stored in a module's area of the PersistenceService. getResourcePath,
 * inherited from NonCoreThemeResource and fed the fixed prefix "public/themes/", builds the key
 * inside the module. Both reads then go to the persistence service with the module id as the
 * group.
 */
package com.raldaro.wcf.core.theme;

import com.raldaro.wcf.core.component.theme.Theme;
import com.raldaro.wcf.services.PersistenceService;
import com.raldaro.wcf.services.Registry;

import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

class ModuleThemeResource extends NonCoreThemeResource {
    /**
     * Resolved from the Registry once, at class initialisation.
     */
    private static final PersistenceService PERSISTENCE_SERVICE = Registry.getInstance(PersistenceService.class);
    private static final String PATH_PREFIX = "public/themes/";

    private final String moduleId;

    public ModuleThemeResource(@NotNull Theme theme, @NotNull String path, @NotNull String moduleId) {
        super(theme, path);
        this.moduleId = moduleId;
    }

    @Override
    @NotNull
    public String getDescription() {
        return path + " for theme " + theme.toString() + ", in module " + moduleId;
    }

    @Override
    public InputStream getInputStream(@NotNull ResourceLocation location) {
        try {
            // A read failure becomes null, the same result a missing file would give here.
            return PERSISTENCE_SERVICE.get(moduleId, getResourcePath(location));
        } catch (IOException ioe) {
            return null;
        }
    }

    @Override
    public long getModifiedTime(@NotNull ResourceLocation location) {
        try {
            return PERSISTENCE_SERVICE.getLastModifiedTime(moduleId, getResourcePath(location));
        } catch (IOException ioe) {
            // -1 likewise stands for both an unreadable and an absent entry.
            return -1;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ModuleThemeResource)) return false;
        if (!super.equals(o)) return false;

        ModuleThemeResource that = (ModuleThemeResource) o;

        // Two module resources are equal only when the inherited state matches and they belong to
        // the same module.
        return moduleId.equals(that.moduleId);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + moduleId.hashCode();
        return result;
    }

    @Override
    protected void appendPathPrefix(@NotNull StringBuilder sb) {
        sb.append(PATH_PREFIX);
    }
}

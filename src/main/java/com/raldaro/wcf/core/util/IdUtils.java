package com.raldaro.wcf.core.util;

import com.raldaro.wcf.services.PersistenceService;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Ids of user modules, of the components and windows of a layout, and of the groovy package of a
 * module.
 */
public class IdUtils {

    private IdUtils() {
    }

    /**
     * Turns a display name into an id; see {@link com.raldaro.forge.ui.core.util.IdUtils#getIdFromName(String)}.
     */
    @NotNull
    public static String getIdFromName(@NotNull String name) {
        return com.raldaro.forge.ui.core.util.IdUtils.getIdFromName(name);
    }

    /**
     * The fully qualified id of a user's module: the user scope followed by the module name, e.g.
     * "user:bob".
     */
    @NotNull
    public static String getUserModuleId(@NotNull String userModuleName) {
        return PersistenceService.USER + userModuleName;
    }

    /**
     * The lowest number, as text, that is not yet a key of the map: "1" for an empty map.
     */
    @NotNull
    public static String getNextId(@NotNull Map<String, ?> idMap) {
        int i = 1;
        while (idMap.containsKey(String.valueOf(i))) {
            i++;
        }
        return String.valueOf(i);
    }

    /**
     * The package statement of the groovy scripts of a module: each part of the fully qualified id
     * becomes a part of the package, so "system:my module" gives "package system.my20module;".
     */
    @NotNull
    public static String getGroovyPackageFromModule(@NotNull String moduleFullyQualifiedId) {
        StringBuilder sb = new StringBuilder("package ");
        String[] parts = moduleFullyQualifiedId.split(":");
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append('.');
            }
            sb.append(getIdFromName(parts[i]));
        }
        return sb.append(';').toString();
    }
}

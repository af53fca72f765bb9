/*
 * Hands out one settings Configuration per user namespace and caches it by the namespace's
 * resolvable name. On a cache miss it loads the object stored in the namespace under a fixed name,
 * or else builds an empty Configuration of the settings type bound to that namespace. Both methods
 * synchronize on the class, so lookups and clearing never interleave.
 */
package com.raldaro.forge.ui.core.settings;

import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.data.editable.EditableNamespace;
import com.raldaro.forge.ui.core.module.configurations.Configuration;

import java.util.Map;

import org.apache.commons.collections.map.ReferenceMap;
import org.jetbrains.annotations.NotNull;

public class SettingsManager {

    private static final String NAME = "forge_ui_settings";
    private static final Type TYPE = (Type) NameRegistry.getObject("forge.ui.settings.Options");
    /**
     * Keys are held strongly and values weakly: once nothing else references a Configuration, its
     * entry can vanish, and the next call loads or builds it again.
     */
    private static final Map<String, Configuration> USER_OPTIONS = new ReferenceMap(ReferenceMap.HARD, ReferenceMap.WEAK);

    private SettingsManager() {
    }

    public synchronized static @NotNull Configuration getUserOptions(@NotNull Namespace userNamespace) {

        String key = userNamespace.getResolvableName();

        Configuration options = USER_OPTIONS.get(key);
        if (options == null) {

            options = (Configuration) userNamespace.getObject(NAME);
            if (options == null) {
                options = new Configuration(TYPE, NAME);
                // The cast requires the user namespace to be an EditableNamespace whenever no
                // stored settings exist, or a ClassCastException is thrown.
                options.setNamespace((EditableNamespace) userNamespace);
            }

            USER_OPTIONS.put(key, options);
        }

        return options;
    }

    /**
     * Empties the cache, so every later call reloads from the namespace.
     */
    static synchronized void clear() {
        USER_OPTIONS.clear();
    }
}

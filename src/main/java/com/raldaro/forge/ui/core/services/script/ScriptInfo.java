/*
 * Immutable description of a script's source, passed with the script text to evaluation. The
 * namespace and name may each be null, but an origin is always required.
 */
package com.raldaro.forge.ui.core.services.script;

import com.raldaro.forge.data.Namespace;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ScriptInfo {

    private final Namespace namespace;
    private final String name;
    private final ScriptOrigin origin;

    public ScriptInfo(@Nullable Namespace namespace, @Nullable String name, @NotNull ScriptOrigin origin) {
        this.namespace = namespace;
        this.name = name;
        this.origin = origin;
    }

    public @Nullable Namespace getNamespace() {
        return namespace;
    }

    public @Nullable String getName() {
        return name;
    }

    public @NotNull ScriptOrigin getOrigin() {
        return origin;
    }
}

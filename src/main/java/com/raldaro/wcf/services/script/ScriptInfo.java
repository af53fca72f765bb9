/*
 * Records where a script comes from: an optional module id and module item id, plus a required
 * ScriptOrigin and ScriptType. All four are final and set in the constructor.
 */
package com.raldaro.wcf.services.script;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The {@link ScriptInfo} represents information about a script.
 */
public class ScriptInfo {
    private final String moduleId;
    private final String moduleItemId;
    private final ScriptOrigin origin;
    private final ScriptType type;

    /**
     * Both module ids may be null, so callers of the two module getters must handle an absent
     * value.
     */
    public ScriptInfo(@Nullable final String moduleId, @Nullable final String moduleItemId, @NotNull final ScriptOrigin origin, @NotNull final ScriptType type) {
        this.moduleId = moduleId;
        this.moduleItemId = moduleItemId;
        this.origin = origin;
        this.type = type;
    }

    @Nullable
    public String getModuleId() {
        return moduleId;
    }

    @Nullable
    public String getModuleItemId() {
        return moduleItemId;
    }

    @NotNull
    public ScriptOrigin getOrigin() {
        return origin;
    }

    @NotNull
    public ScriptType getType() {
        return type;
    }
}

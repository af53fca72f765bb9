package com.raldaro.wcf.services.script;

import org.jetbrains.annotations.NotNull;

/**
 * The <code>ScriptType</code> represents the possible types of a script.
 */
public enum ScriptType {
    groovy("groovy"),
    /**
     * The extension differs from the constant name here: javascript maps to js, with no leading
     * dot.
     */
    javascript("js"),
    ;

    private final String fileExtension;

    ScriptType(@NotNull final String fileExtension) {
        this.fileExtension = fileExtension;
    }

    @NotNull
    public String getFileExtension() {
        return fileExtension;
    }
}

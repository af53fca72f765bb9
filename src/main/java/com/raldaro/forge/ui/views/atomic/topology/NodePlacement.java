package com.raldaro.forge.ui.views.atomic.topology;

import com.raldaro.forge.data.Structure;

import org.jetbrains.annotations.NotNull;

public enum NodePlacement {
    COLUMN, AUTOMATIC, GROUP;

    @NotNull
    public static NodePlacement valueOf(@NotNull Structure d) {
        // Resolves to the built-in valueOf(String); an unknown or missing name throws.
        return valueOf((String)d.get("value"));
    }
}

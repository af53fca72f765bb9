package com.raldaro.forge.ui.views.atomic.topology;

import com.raldaro.forge.data.Structure;

import org.jetbrains.annotations.NotNull;

/**
 * Controls the calculation to find node and edge thicknesses.
 */
public enum Thickness {
    AUTOMATIC, THIN, MEDIUM, THICK;

    @NotNull
    public static Thickness valueOf(@NotNull Structure d) {
        // Resolves to the built-in valueOf(String), so unknown or missing names throw.
        return valueOf((String)d.get("value"));
    }
}

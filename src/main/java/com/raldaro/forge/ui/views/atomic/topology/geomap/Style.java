/*
 * Map colour scheme, parsed from a name or from a Structure's "value" entry.
 */
package com.raldaro.forge.ui.views.atomic.topology.geomap;

import com.raldaro.forge.data.Structure;

import org.jetbrains.annotations.NotNull;

public enum Style {
    LIGHT,
    DARK;

    @NotNull
    public static Style valueOf(@NotNull Structure d) {

        return valueOf((String)d.get("value"));
    }
}

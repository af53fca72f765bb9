/*
 * Turns a Structure's "value" string into an EndStyle by constant name; Enum.valueOf throws on
 * unknown names.
 */
package com.raldaro.forge.ui.views.atomic.topology;

import com.raldaro.forge.data.Structure;

import org.jetbrains.annotations.NotNull;

public enum EndStyle {
    PLAIN, ARROW;

    @NotNull
    public static EndStyle valueOf(@NotNull Structure d) {
        return EndStyle.valueOf((String)d.get("value"));
    }
}

/*
 * Configuration of the Palette type whose styles property is a list of writables. Styles can be
 * looked up by name or by a cycling index, and both lookups return null when the list is missing
 * or empty.
 */
package com.raldaro.forge.ui.core.module.configurations;

import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.Writable;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Palette extends Configuration {

    private final static Type PALETTE_TYPE = (Type) NameRegistry.getObject("forge.definitions.Palette");

    public Palette() {
        super(PALETTE_TYPE);
    }


    @Nullable
    public Writable getStyleByName(@NotNull String lookupName) {
        List<Writable> styles = (List<Writable>) this.get("styles");
        if (styles == null || styles.isEmpty())
            return null;

        for (Writable style : styles) {
            // Returns the first style whose name equals lookupName, so later styles with the same
            // name are never reached.
            if (lookupName.equals(style.get("name"))) return style;
        }

        return null;
    }

    public Writable getStyleByIndex(Integer index) {
        List<Writable> styles = (List<Writable>) this.get("styles");
        if (styles == null || styles.isEmpty())
            return null;

        // The index wraps around the list, so index 7 with 3 styles gives 1.
        index = index % styles.size();

        return styles.get(index);
    }


}

/*
 * An ordered list of palette entries whose index lookups wrap around. It is built either from a
 * theme object's palette or from a copied list. Further lookups map a major color to its minor
 * palette or minor color.
 */
package com.raldaro.wcf.core.theme;

import com.raldaro.wcf.core.component.theme.Palette;
import com.raldaro.wcf.core.component.theme.PaletteEntry;
import com.raldaro.wcf.core.component.theme.ThemeObject;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

class PaletteImpl implements Palette {

    protected final List<PaletteEntry> paletteEntries;

    public PaletteImpl(ThemeObjectImpl style) {
        List<PaletteEntry> temp_list;
        if (style == null) {
            temp_list = Collections.emptyList();
        } else {
            // The list the style returns is used without copying, unlike the list constructor
            // below.
            temp_list = style.getEntryListFromPalette();
        }

        if (temp_list == null) {
            temp_list = Collections.emptyList();
        }

        paletteEntries = temp_list;
    }

    public PaletteImpl(List<PaletteEntry> paletteList) {
        if (paletteList == null) {
            paletteEntries = Collections.emptyList();
        } else {
            paletteEntries = new ArrayList<PaletteEntry>(paletteList);
        }
    }

    public PaletteEntry getEntry(int index) {
        if (paletteEntries.isEmpty()) {
            return null;
        }
        int use_index = index;
        if (index >= paletteEntries.size()) {
            // Indices at or above the size wrap: with 3 entries, index 7 gives entry 1. Negative
            // indices are not adjusted.
            use_index = index % paletteEntries.size();
        }
        return paletteEntries.get(use_index);
    }

    public int getSize() {
        return paletteEntries.size();
    }

    public Palette getMinorPalette(int index) {
        // On an empty palette getEntry gives null, and the constructor turns null into an empty
        // minor palette.
        return new PaletteImpl((ThemeObjectImpl)getEntry(index));
    }

    public Palette getMinorPalette(@NotNull Color majorColor) {
        int i = getColorIndex(majorColor);
        if (i > -1) {
            return getMinorPalette(i);
        }
        return null;
    }

    public int getColorIndex(@NotNull Color majorColor) {
        for (int i = 0; i < paletteEntries.size(); i++) {
            // Linear scan that returns the first entry whose color equals majorColor, or -1.
            ThemeObject to = (ThemeObject)paletteEntries.get(i);
            if (majorColor.equals(to.getColor())) {
                return i;
            }
        }
        return -1;
    }

    public Color getMinorColor(@NotNull Color majorColor) {
        int i = getColorIndex(majorColor);
        if (i > -1) {
            // The same index i picks both the minor palette and the entry within it. For a major
            // color at index 4 with a 3-entry minor palette, the result is minor entry 1.
            PaletteEntry entry = getMinorPalette(i).getEntry(i);
            if (entry != null) {
                return entry.getColor();
            }
        }
        return null;
    }
}

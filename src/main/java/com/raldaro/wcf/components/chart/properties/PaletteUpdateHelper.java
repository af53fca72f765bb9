package com.raldaro.wcf.components.chart.properties;

import com.raldaro.wcf.core.component.theme.Palette;
import com.raldaro.wcf.core.component.theme.ThemeObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands out the entries of a chart's palette to its series in turn, skipping the entries that a
 * configured style already took, so that no two series share a colour while the palette lasts.
 */
public class PaletteUpdateHelper {
    private final StyleContents.StyleType styleType;
    private final Palette palette;
    private final List<ThemeObject> styleSet = new ArrayList<>();
    private int next;

    public PaletteUpdateHelper(StyleContents.StyleType styleType, Palette palette) {
        this.styleType = styleType;
        this.palette = palette;
    }

    public StyleContents.StyleType getStyleType() {
        return styleType;
    }

    /** Marks the given entries as taken by configured styles. */
    public void addToStyleSet(List<ThemeObject> entries) {
        for (ThemeObject entry : entries) {
            if (entry != null && !styleSet.contains(entry)) {
                styleSet.add(entry);
            }
        }
    }

    /**
     * The next palette entry that no style took. Once every entry is taken, the entries are
     * handed out again from the start. Null when there is no palette.
     */
    public ThemeObject getNextPaletteEntry() {
        if (palette == null || palette.getSize() == 0) {
            return null;
        }
        int size = palette.getSize();
        for (int i = 0; i < size; i++) {
            ThemeObject entry = palette.getEntry((next + i) % size);
            if (!styleSet.contains(entry)) {
                next = (next + i + 1) % size;
                styleSet.add(entry);
                return entry;
            }
        }
        ThemeObject entry = palette.getEntry(next);
        next = (next + 1) % size;
        return entry;
    }
}

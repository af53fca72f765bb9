package com.raldaro.wcf.help;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A page of the help that a help search found: the page's file within its help set, and the map target that opens it.
 */
public class SearchItem {

    /** The page's file within its help set, such as "admin/intro.html". */
    @NotNull
    private final String filename;

    /** The map target that opens the page, or <code>null</code> when the map names none. */
    @Nullable
    private final String target;

    /**
     * Constructs the item.
     *
     * @param filename The page's file within its help set.
     * @param target The map target that opens the page, or <code>null</code>.
     */
    public SearchItem(@NotNull String filename, @Nullable String target) {
        this.filename = filename;
        this.target = target;
    }

    /**
     * Returns the map target that opens the page.
     *
     * @return The target, or <code>null</code> when the map names none.
     */
    @Nullable
    public String getTarget() {
        return target;
    }

    /**
     * Returns the page's file within its help set.
     *
     * @return The page's file.
     */
    @NotNull
    public String getFilename() {
        return filename;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SearchItem && filename.equals(((SearchItem) o).filename);
    }

    @Override
    public int hashCode() {
        return filename.hashCode();
    }
}

package com.raldaro.wcf.help;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An entry of a help set's table of contents: its text, the map target it opens and that target's address, and the entries
 * nested in it. An entry with nested entries is a book.
 */
public class MapItem {

    /** The text shown. */
    private String text;

    /** The map target opened, or <code>null</code>. */
    private String target;

    /** The address of the target's page, or <code>null</code>. */
    private String url;

    /** Set to <code>true</code> for an entry that holds others. */
    private boolean book;

    /** The entry this one is nested in, or <code>null</code> for the top entry. */
    private MapItem parent;

    /** The entries nested in this one. */
    private final List<MapItem> items = new ArrayList<MapItem>();

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Nullable
    public String getTarget() {
        return target;
    }

    public void setTarget(@Nullable String target) {
        this.target = target;
    }

    @Nullable
    public String getUrl() {
        return url;
    }

    public void setUrl(@Nullable String url) {
        this.url = url;
    }

    public boolean isBook() {
        return book;
    }

    public void setBook(boolean book) {
        this.book = book;
    }

    @Nullable
    public MapItem getParent() {
        return parent;
    }

    public void setParent(@Nullable MapItem parent) {
        this.parent = parent;
    }

    /**
     * Returns the nested entries; the list is the item's own, so entries are added to it.
     *
     * @return The nested entries.
     */
    @NotNull
    public List<MapItem> getItems() {
        return items;
    }
}

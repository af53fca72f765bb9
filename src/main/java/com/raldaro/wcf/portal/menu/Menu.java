package com.raldaro.wcf.portal.menu;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A list of menu items: a popup menu or one of its sub-menus.
 */
public interface Menu {
    /**
     * Adds an item at the end of the menu; <code>null</code> adds a separator.
     *
     * @param item The item added, or <code>null</code> for a separator.
     */
    void addMenuItem(@Nullable MenuItem item);

    /**
     * Returns the items of the menu.
     *
     * @return The items of the menu, in order.
     */
    @NotNull
    List<MenuItem> getMenuItems();

    /**
     * Returns whether the menu holds no item.
     *
     * @return <code>true</code> when the menu holds no item.
     */
    boolean isEmpty();
}

package com.raldaro.wcf.portal.menu;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A list of menu items: a popup menu or one of its sub-menus.
 */
public interface Menu {
    /**
     * Adds an item at the end of the menu.
     *
     * @param item The item added.
     */
    void addMenuItem(@NotNull MenuItem item);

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

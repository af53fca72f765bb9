package com.raldaro.wcf.portal.menu;

import com.raldaro.wcf.core.component.RenderContext;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A menu that pops up at the client: its items are written as XML in a fragment response.
 */
public class PopupMenu implements Menu {

    /** The items of the menu, in order. */
    private final List<MenuItem> items = new ArrayList<MenuItem>();

    /** {@inheritDoc} */
    public void addMenuItem(@Nullable MenuItem item) {
        items.add(item);
    }

    /** {@inheritDoc} */
    @NotNull
    public List<MenuItem> getMenuItems() {
        return items;
    }

    /** {@inheritDoc} */
    public boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * Returns the action of a menu that holds one action item alone, which then needs no menu.
     *
     * @return The action, or <code>null</code> when the menu holds other or more items.
     */
    @Nullable
    public String getSingleAction() {
        return items.size() == 1 && items.get(0) instanceof ActionItem ? ((ActionItem) items.get(0)).getAction() : null;
    }

    /**
     * Writes the menu and its items.
     *
     * @param renderContext The context for rendering.
     *
     * @throws IOException An error occurred writing the menu.
     */
    public void render(@NotNull RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();
        out.append("<menu>");
        for (MenuItem item : items) {
            if (item == null) {
                out.append("<separator/>");
            } else {
                item.render(out, locale);
            }
        }
        out.append("</menu>");
    }
}

package com.raldaro.wcf.portal.menu;

import com.raldaro.wcf.core.util.I18n;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A menu item that opens a further list of items.
 */
public class SubMenu extends MenuItem implements Menu {

    /** The items of the sub-menu, in order. */
    private final List<MenuItem> items = new ArrayList<MenuItem>();

    /**
     * Constructs an empty sub-menu.
     *
     * @param i18n The strings the label is read from.
     * @param label The key of the label.
     */
    public SubMenu(@Nullable I18n i18n, @NotNull String label) {
        super(i18n, label);
    }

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

    /** {@inheritDoc} */
    @Override
    public void render(@NotNull Writer out, @NotNull Locale locale) throws IOException {
        out.append("<menu");
        attribute(out, "label", getLabel(locale));
        out.append('>');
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

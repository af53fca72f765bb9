package com.raldaro.wcf.portal.menu;

import com.raldaro.wcf.core.util.I18n;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A menu item that sends its action to the component that shows the menu when chosen.
 */
public class ActionItem extends MenuItem {

    /** The action sent when the item is chosen. */
    @NotNull
    private final String action;

    /** The description shown as the item's tooltip, or <code>null</code>. */
    @Nullable
    private final String description;

    /**
     * Constructs an item labelled by a key of the given strings.
     */
    public ActionItem(@Nullable I18n i18n, @NotNull String label, @NotNull String action) {
        this(i18n, label, action, null);
    }

    /**
     * Constructs an item labelled by a key of the given strings, with a description.
     */
    public ActionItem(@Nullable I18n i18n, @NotNull String label, @NotNull String action, @Nullable String description) {
        super(i18n, label);
        this.action = action;
        this.description = description;
    }

    /**
     * Constructs an item with the given label text.
     */
    public ActionItem(@NotNull String text, @NotNull String action) {
        this(null, text, action, null);
    }

    /**
     * Constructs an item with the given label text and description.
     */
    public ActionItem(@NotNull String text, @NotNull String action, @Nullable String description) {
        this(null, text, action, description);
    }

    /**
     * Returns the action sent when the item is chosen.
     *
     * @return The action sent when the item is chosen.
     */
    @NotNull
    public String getAction() {
        return action;
    }

    /**
     * Returns the description of the item.
     *
     * @return The description of the item, or <code>null</code>.
     */
    @Nullable
    public String getDescription() {
        return description;
    }

    /** {@inheritDoc} */
    @Override
    public void render(@NotNull Writer out, @NotNull Locale locale) throws IOException {
        out.append("<item");
        renderAttributes(out, locale);
        out.append("><![CDATA[").append(getLabel(locale)).append("]]></item>");
    }

    /**
     * Writes the attributes of the item's element.
     */
    protected void renderAttributes(@NotNull Writer out, @NotNull Locale locale) throws IOException {
        attribute(out, "action", action);
        attribute(out, "description", description);
    }
}

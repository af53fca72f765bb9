package com.raldaro.wcf.portal.components.listview;

import com.raldaro.wcf.core.component.ComponentContext;

import java.util.Collection;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * The items a {@link ListView} shows: each with a unique identifier, a text, a tooltip and styles.
 *
 * @param <T> The type of the items.
 */
public interface ListModel<T> {
    /** No CSS classes, for items without styles. */
    String[] NO_STYLES = new String[0];

    /**
     * Returns the item with the identifier.
     *
     * @param nodeId The identifier.
     *
     * @return The item, or <code>null</code>.
     */
    T getNode(@NotNull String nodeId);

    /**
     * Returns the items, in the order shown.
     *
     * @param componentContext The context of the request.
     *
     * @return The items.
     */
    @NotNull
    Collection<T> getNodes(@NotNull ComponentContext componentContext);

    /**
     * Returns the unique identifier of an item.
     *
     * @param node The item.
     *
     * @return The identifier.
     */
    @NotNull
    String getUniqueId(@NotNull T node);

    /**
     * Returns the text shown for an item.
     *
     * @param node The item.
     * @param componentContext The context of the request.
     *
     * @return The text.
     */
    @NotNull
    String getText(@NotNull T node, ComponentContext componentContext);

    /**
     * Returns the tooltip of an item.
     *
     * @param node The item.
     * @param componentContext The context of the request.
     *
     * @return The tooltip, or <code>null</code>.
     */
    String getTooltip(@NotNull T node, @NotNull ComponentContext componentContext);

    /**
     * Returns the message shown when there is no item.
     *
     * @param locale The locale of the user.
     *
     * @return The message.
     */
    @NotNull
    String getEmptyMessage(@NotNull Locale locale);

    /**
     * Returns the CSS classes of an item.
     *
     * @param node The item.
     *
     * @return The CSS classes.
     */
    @NotNull
    String[] getStyles(@NotNull T node);
}

package com.raldaro.wcf.core.module;

import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A WCF entity that represents an area on the screen and every content that it
 * is composed of. Windows can refer to views or simply being a container
 * holding other windows.
 *
 */
public interface Window {
    /**
     * Keys for the minimum height and minimum width. They are kept apart from getSize, whose Size
     * holds only width and height.
     */
    String MIN_HEIGHT_NAME = "minHeight";
    String MIN_WIDTH_NAME = "minWidth";

    /**
     * The (unique, non-indexed) identifier for the screen element.
     *
     * @return The technical id of the window. Not null.
     */
    @NotNull
    String getId();

    /**
     * The id of the view that is linked with this element. The value can be null if the source window does not have a
     * view associated to it.
     *
     * @return The view definition id or null.
     *
     * @see #getView
     */
    String getViewId();

    /**
     * Sets the stable identifier for the view.
     *
     * @param viewId The view id or {@code null}.
     */
    void setViewId(String viewId);

    /**
     * Gets the view, whose id returned by {@link #getViewId}.
     *
     * @return The view. Not null.
     * @throws com.raldaro.wcf.core.module.DefinitionNotFoundException
     *          If the view id could not be resolved.
     * @see #getViewId
     */
    @NotNull
    View getView() throws DefinitionNotFoundException;

    /**
     * @return {@code true} if the window's view is deemed as a nested view.
     */
    boolean isViewNested();

    /**
     * Gets the size of this window.
     *
     * @return The size. Not null.
     */
    @NotNull
    Size getSize();

    /**
     * Sets the suggested size of the window.
     *
     * @param size New size. Not null.
     */
    void setSize(@NotNull Size size);

    /**
     * The scrolling state of the scrollbars displayed in the window. This
     * affects by how much the displayed content should be shifted on either
     * direction.
     *
     * @return The scrollbars or {@code null} to initiate with no scrollbars at
     *         all.
     */
    @Nullable
    Scrollbars getScrollbars();

    /**
     * Sets the suggested scrolled area.
     *
     * @param scrollbars The new scrollbars or {@code null} to set no scrollbars
     *                   at all.
     */
    void setScrollbars(@Nullable Scrollbars scrollbars);

    /**
     * The context provide to the view of this window. Context parameters can
     * depend on other container values.
     *
     * @return A map of data sources for the view that map the name of the view
     *         parameter with the map value. The map value can be a String, a
     *         Parameter URI, Referal URI or other constructs. The context may be empty.
     */
    @NotNull
    Map<String, Object> getContext();

    /**
     * The new context to provide to the viewed view.
     *
     * @param context The new context, cannot be {@code null}.
     */
    void setContext(@NotNull Map<String, Object> context);

    /**
     * The configuration of a JOLT component, account or message. If that
     * configuration is supposed to override a configuration coded directly in
     * the view, this configuration is ignored. This
     * configurationOverride is ignored if it is used on a window that is linked
     * to a view (as opposed to a component).
     *
     * @return The configuration for a generic component. Read-only.
     */
    @Nullable
    ConfigDataObject getConfiguration();

    /**
     * Sets a new configurationOverride for a generic component, message or
     * account.
     *
     * @param configuration the new configurationOverride for a generic
     *                      component, message or account. Can be {@code null}.
     */
    void setConfiguration(ConfigDataObject configuration);

    /**
     * The links can override partially or totally the configuration stored in
     * {@link #getConfiguration()}. Overriding names are the configuration's
     * attribute names. If a name appears twice in {@link #getConfiguration()},
     * the override affects all instances.
     *
     * @return A global override key-value for a configurationOverride or {@code null} if none
     *         is defined.
     */

    ConfigDataObject getConfigOverride();

    /**
     * Sets a new configurationOverride for a generic component, message or
     * account.
     *
     * @param configOverride the new configurationOverride for a generic
     *                       component, message or account. Can be {@code null}.
     */
    void setConfigOverride(ConfigDataObject configOverride);

}

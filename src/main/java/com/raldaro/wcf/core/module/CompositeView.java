package com.raldaro.wcf.core.module;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents a View which will display more than one Window.
 *
 * For example, a tabbed view would be implemented as a CompositeView in which each tab would correspond to a Window
 * belonging to the CompositeView.
 *
 */
public interface CompositeView extends View {
    /**
     * For a tabbed view, there is one Window per tab.
     */
    Collection<Window> getWindows();

    /**
     * Replaces the whole collection instead of merging into it.
     */
    public void setWindows(Collection<Window> newWindows);

    /**
     * Retrieves a Window associated with this CompositeView by an id as would be used by a entity usage.
     *
     * @param windowId the fully-qualified id as it would be used by an entity usage
     * @return the Window associated with this CompositeView that matches the given id or <code>null</code> if no such
     * Window exists.
     */
    public Window getWindow(String windowId);

    /**
     * The window is required, and the context may be null.
     */
    public void addWindow(@NotNull Window window, @Nullable String context);

    /**
     * Takes the same fully-qualified id as getWindow. It returns the removed Window, and no
     * nullness contract is declared.
     */
    public Window removeWindow(String windowId);

    /**
     * Returns the previous Window relative to the specified Window in this CompositeView.
     *
     * @param currentWindowId the id of the current Window
     * @return the previous Window relative to the specified Window in this CompositeView or <code>null</code>
     */
    @Nullable
    public Window getPreviousWindow(String currentWindowId);

    /**
     * Returns the next Window relative to the specified Window in this CompositeView.
     *
     * @param currentWindowId the id of the current Window
     * @return the next Window relative to the specified Window in this CompositeView or <code>null</code>
     */
    @Nullable
    public Window getNextWindow(String currentWindowId);
}

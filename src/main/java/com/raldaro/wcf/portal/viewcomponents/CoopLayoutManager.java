package com.raldaro.wcf.portal.viewcomponents;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Lays out together the components of one type in a container with cooperative layout switched on. It holds the components; the
 * subclass for a type of component works out the shared layout.
 */
public abstract class CoopLayoutManager {

    /** The components laid out together, in order. */
    private final List<CoopLayoutComponent> layoutComponents = new ArrayList<CoopLayoutComponent>();

    /**
     * Adds a component to the shared layout.
     *
     * @param component The component added.
     */
    public void addLayoutComponent(@NotNull CoopLayoutComponent component) {
        if (!layoutComponents.contains(component)) {
            layoutComponents.add(component);
        }
    }

    /**
     * Returns the components laid out together.
     *
     * @return The components laid out together, in order.
     */
    @NotNull
    public List<CoopLayoutComponent> getLayoutComponents() {
        return layoutComponents;
    }

    /**
     * Called when a component's exemption may have changed, so that the shared layout is worked out again.
     *
     * @param component The component whose exemption may have changed.
     */
    public abstract void checkComponentExempt(@NotNull CoopLayoutComponent component);

    /**
     * Lays out the component within the shared layout.
     *
     * @param component The component laid out.
     *
     * @return <code>true</code> when the component was laid out by the shared layout.
     */
    public abstract boolean layoutCoopComponent(@NotNull CoopLayoutComponent component);
}

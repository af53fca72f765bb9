package com.raldaro.wcf.portal.viewcomponents;

import com.raldaro.wcf.core.component.ViewComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The view components whose context changed during one pass of context updates, in the order they were reached, each once.
 */
public class UpdateQueue {

    /** The components reached, in order. */
    private final List<ViewComponent> components = new ArrayList<ViewComponent>();

    /**
     * Adds a component, unless it was reached already.
     *
     * @param component The component reached.
     *
     * @return <code>true</code> when the component was not reached before.
     */
    public boolean add(@NotNull ViewComponent component) {
        if (components.contains(component)) {
            return false;
        }
        return components.add(component);
    }

    /**
     * Returns whether the component was reached in this pass.
     *
     * @param component The component.
     *
     * @return <code>true</code> when the component was reached.
     */
    public boolean contains(@NotNull ViewComponent component) {
        return components.contains(component);
    }

    /**
     * Returns the components reached.
     *
     * @return The components reached, in order.
     */
    @NotNull
    public List<ViewComponent> getComponents() {
        return Collections.unmodifiableList(components);
    }
}

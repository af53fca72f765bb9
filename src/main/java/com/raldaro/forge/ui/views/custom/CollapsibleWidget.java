/*
 * Adds a title, a collapsed flag and a hideToggle flag to a custom view. setImpl takes these three
 * names before the base class sees them, so they never enter the values map and emit no change
 * events, and putAdditionalConfig sends all three with each client spec.
 */
package com.raldaro.forge.ui.views.custom;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.entities.Container;
import com.raldaro.forge.ui.core.util.ActionHandler;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CollapsibleWidget extends BaseCustomView {
    private Object title;
    private boolean collapsed;
    private boolean hideToggle;

    /**
     * Constructs a new CollapsibleWidget.
     *
     * @param type      the type of the view.
     * @param id        the view's id.
     * @param container the container.
     */
    public CollapsibleWidget(@NotNull Type type, @NotNull String id, @NotNull Container container) {
        super("CollapsibleWidget", type, id, container);
    }

    /**
     * Toggles the collapse of this widget.
     */
    @ActionHandler
    public void toggle() {
        // Only flips the flag; the new state reaches the client with the next client spec.
        collapsed = !collapsed;
    }

    /*
     * (non-Javadoc)
     * @see com.raldaro.forge.ui.views.custom.BaseCustomView#setImpl(com.raldaro.forge.data.Property, String, Object)
     */
    @Override
    protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
        if ("title".equals(propertyName)) {
            this.title = value;
        } else if ("collapsed".equals(propertyName)) {
            // Only Boolean.TRUE sets the flag; null or any other value clears it, and the same
            // rule applies to hideToggle.
            this.collapsed = Boolean.TRUE == value;
        } else if ("hideToggle".equals(propertyName)) {
            this.hideToggle = Boolean.TRUE == value;
        } else {
            super.setImpl(property, propertyName, value);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.raldaro.forge.ui.views.custom.BaseCustomView#putAdditionalConfig(java.util.Map)
     */
    @Override
    protected void putAdditionalConfig(@NotNull Map<String, Object> config) {
        // The title is sent even when null, so the "title" key is always present.
        config.put("title", title);
        config.put("collapsed", collapsed);
        config.put("hideToggle", hideToggle);
    }
}

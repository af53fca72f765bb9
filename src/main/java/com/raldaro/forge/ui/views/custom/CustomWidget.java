package com.raldaro.forge.ui.views.custom;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.entities.Container;
import com.raldaro.forge.ui.core.util.ActionHandler;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Extends <code>BaseCustomView</code> to provide useful functionality common to many widgets.
 */
public class CustomWidget extends BaseCustomView {

    private boolean selected;
    private boolean allowClickWhenSelected;

    /**
     * Constructs a new CustomWidget.
     *
     * @param type      the type of the view.
     * @param id        the view's id.
     * @param container the container.
     */
    public CustomWidget(@NotNull Type type, @NotNull String id, @NotNull Container container) {
        // Unlike BaseCustomView, this constructor runs initialize(). Defaults and initial
        // expressions are therefore applied before it returns, and before any subclass's own
        // fields are set.
        super("CustomWidget", type, id, container);
        initialize();
    }

    /**
     * Sets this widget's selected state. If the selected state has changed
     * this widget will be scheduled for repaint.
     *
     * @param selected the new selected value.
     */
    public void setSelected(boolean selected) {
        // Repaints only on an actual change.
        if (this.selected != selected) {
            this.selected = selected;
            repaint();
        }
    }

    /**
     * Sets whether the action handler will respond when this widget is selected.
     *
     * @param allowClickWhenSelected <code>true</code> if the widget is allowed
     *                               to be clicked multiple times while selected.
     */
    public void setAllowClickWhenSelected(boolean allowClickWhenSelected) {
        this.allowClickWhenSelected = allowClickWhenSelected;
    }

    /*
     * (non-Javadoc)
     * @see com.raldaro.forge.ui.views.custom.BaseCustomView#setImpl(com.raldaro.forge.data.Property, String, Object)
     */
    @Override
    protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
        if ("selected".equals(propertyName)) {
            // Only the Boolean.TRUE instance selects; null deselects.
            setSelected(value == Boolean.TRUE);
        } else if ("allowClickWhenSelected".equals(propertyName)) {
            setAllowClickWhenSelected(value == Boolean.TRUE);
        } else {
            super.setImpl(property, propertyName, value);
        }
    }

    /**
     * Responds to a click event on the widget.
     * It emits an event named "clicked".
     */
    @ActionHandler
    public void click() {
        // While selected, clicks are ignored unless allowClickWhenSelected is set.
        if (!selected || allowClickWhenSelected) {
            emitEvent("clicked");
        }
    }

    /*
     * (non-Javadoc)
     * @see com.raldaro.forge.ui.views.base.BaseView#getViewData()
     */
    @Override
    @Nullable
    protected Object getViewData() {
        // Returned boxed, so the view data is never null here.
        return selected;
    }

    /*
     * (non-Javadoc)
     * @see com.raldaro.forge.ui.views.custom.BaseCustomView#putAdditionalConfig(java.util.Map)
     */
    @Override
    protected void putAdditionalConfig(@NotNull Map<String, Object> config) {
        // "clickable" is present only when something listens for "clicked"; otherwise the key is
        // absent.
        if (hasListener("clicked")) {
            config.put("clickable", Boolean.TRUE);
        }
    }
}

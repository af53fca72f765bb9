/*
 * Adds a placeholder and a read-only flag to the base input. setImpl handles both properties, and
 * getViewData appends them to the base view data.
 */
package com.raldaro.forge.ui.views.atomic.inputs;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.entities.Container;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseTextInput extends BaseInput {
    protected String placeHolder;
    protected boolean readOnly;

    protected BaseTextInput(@NotNull Type type, @NotNull String id, @NotNull Container container) {
        super(type, id, container);
    }

    public void setReadOnly(boolean readOnly) {
        if (this.readOnly != readOnly) {
            this.readOnly = readOnly;
            repaint();
        }
    }

    @Override
    protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
        if ("placeHolder".equals(propertyName)) {
            // Stored without repaint, so a changed placeholder reaches the client only on the next
            // repaint.
            placeHolder = (String) value;
        } else if ("readOnly".equals(propertyName)) {
            // Non-Boolean or null values count as false. setReadOnly repaints only when the flag
            // changes.
            setReadOnly(Boolean.TRUE.equals(value));
        } else {
            super.setImpl(property, propertyName, value);
        }
    }

    @Override
    protected Map<String, Object> getViewData() {
        Map<String, Object> data = super.getViewData();
        // Falls back to a new map if the superclass returns null.
        if (data == null) {
            data = new HashMap<String, Object>();
        }
        // Keys are added only when set, so the client sees no placeholder or readOnly entry by
        // default.
        if (placeHolder != null) data.put("placeHolder", placeHolder);
        if (readOnly) data.put("readOnly", true);
        return data;
    }
}

/*
 * Base for input views that hold one value plus disabled, invalid and cell-editor flags. Values
 * come either from a property set (setImpl) or from the client through the setValue action. Both
 * routes go through setFieldValue, which ignores unchanged values and emits valueChanged for real
 * changes. Flag setters repaint only when the flag actually flips. getViewData sends the value and
 * any flags that are set.
 */
package com.raldaro.forge.ui.views.atomic.inputs;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.entities.Container;
import com.raldaro.forge.ui.core.util.ActionHandler;
import com.raldaro.forge.ui.core.util.TimeAwareUtils;
import com.raldaro.forge.ui.views.atomic.BaseAtomicView;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseInput extends BaseAtomicView {
    protected Object value;
    protected boolean disabled;
    protected boolean invalid;
    protected boolean cellEditorMode;

    protected BaseInput(@NotNull Type type, @NotNull String id, @NotNull Container container) {
        super(type, id, container);
    }

    /**
     * Equality uses TimeAwareUtils.equalsTimeAware, so an equal value neither repaints nor emits.
     * needsRepaint chooses whether the client view is refreshed.
     */
    protected void setFieldValue(@Nullable Object value, boolean needsRepaint) {
        if (!TimeAwareUtils.equalsTimeAware(this.value, value)) {
            this.value = value;
            if (needsRepaint) {
                repaint();
            }
            // The event carries the new value, which may be null.
            emitEvent("valueChanged", value);
        }
    }

    public void setDisabled(boolean disabled) {
        if (this.disabled != disabled) {
            this.disabled = disabled;
            repaint();
        }
    }

    public void setInvalid(boolean invalid) {
        if (this.invalid != invalid) {
            this.invalid = invalid;
            repaint();
        }
    }

    @Nullable
    public Object getValue() {
        return value;
    }

    @ActionHandler
    public void setValue(@NotNull Map<String, ?> args) {
        // Passes false, so a value arriving from the client is stored and announced but triggers
        // no repaint.
        setFieldValue(args.get("value"), false);
    }

    @Override
    protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
        if ("value".equals(propertyName)) {
            // A value set as a property is pushed to the client with a repaint.
            setFieldValue(value, true);
        } else if ("disabled".equals(propertyName)) {
            // Boolean.TRUE.equals maps null and any non-Boolean to false, and the same holds for
            // the other flags below.
            setDisabled(Boolean.TRUE.equals(value));
        } else if ("invalid".equals(propertyName)) {
            setInvalid(Boolean.TRUE.equals(value));
        } else if ("cellEditorMode".equals(propertyName)) {
            // Stored without repaint; subclasses read it when building their client spec or
            // deciding whether to repaint.
            cellEditorMode = Boolean.TRUE.equals(value);
        } else {
            super.setImpl(property, propertyName, value);
        }
    }

    @Override
    protected Map<String, Object> getViewData() {
        Map<String, Object> data = new HashMap<String, Object>();
        // The value key is always present, even when null. The flag keys below are added only when
        // true.
        data.put("value", value);
        if (disabled) {
            data.put("disabled", true);
        }
        if (invalid) {
            data.put("invalid", true);
        }
        return data;
    }

    @ActionHandler
    public void focusLost() {
        emitEvent("focusLost");
    }
}

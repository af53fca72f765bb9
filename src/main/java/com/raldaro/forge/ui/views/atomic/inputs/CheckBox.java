/*
 * Boolean input that narrows the base value handling to Boolean or null. It reports cellEditorMode
 * to the client as its config.
 */
package com.raldaro.forge.ui.views.atomic.inputs;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.entities.Container;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CheckBox extends BaseInput {

    public CheckBox(@NotNull Type type, @NotNull String id, @NotNull Container container) {
        super(type, id, container);
    }

    @Override
    public void setValue(@NotNull Map<String, ?> args) {
        Object v = args.get("value");
        // The assert runs only when assertions are enabled; otherwise any value passes through
        // unchecked.
        assert (v instanceof Boolean) : "value should be Boolean";
        setFieldValue(v, false);
    }

    @Override
    protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
        if ("value".equals(propertyName)) {
            // Null is accepted, so the box can be cleared. Any other non-Boolean fails with
            // ClassCastException before the value is stored.
            if (value != null && !(value instanceof Boolean)) {
                throw new ClassCastException("value of class: " + value.getClass().getName() + " is not a Boolean");
            }
            setFieldValue(value, true);
        } else {
            super.setImpl(property, propertyName, value);
        }
    }

    @Override
    @NotNull
    public Map<String, ?> getClientSpec() {
        Map<String, Object> viewSpec = buildClientSpec("CheckBox");
        // The client config is just the cell-editor flag.
        viewSpec.put("config", cellEditorMode);
        return viewSpec;
    }
}

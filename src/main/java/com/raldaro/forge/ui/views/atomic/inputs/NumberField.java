/*
 * Turns text typed in the client into a Number of the class named by the view type's first type
 * argument, and checks the class of values set in code. setValue parses the text with that class's
 * valueOf and stores it through setFieldValue with false. setImpl checks a "value" against the
 * same class and stores it with true. Other properties go to the superclass.
 */
package com.raldaro.forge.ui.views.atomic.inputs;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.entities.Container;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Number input whose class comes from the view type's first type argument.
 */
public class NumberField extends BaseTextInput {
    private static final Log LOG = LogFactory.getLog(NumberField.class);

    public NumberField(@NotNull Type type, @NotNull String id, @NotNull Container container) {
        super(type, id, container);
    }

    @Override
    public void setValue(@NotNull Map<String, ?> args) {
        String v = (String) args.get("value");
        Number number = null;
        // Null or empty text sets the value to null.
        if (StringUtils.isNotEmpty(v)) {
            // The type argument is read again on each call; a view type without one makes this
            // lookup fail.
            Type targetType = type.getTypeArguments().get(0).getType();
            Class<?> aClass = targetType.getInstanceClass();
            try {
                // Checked from narrowest to widest; any other Number subtype gets a Double, and a
                // non-Number class leaves the value null.
                if (Byte.class.isAssignableFrom(aClass)) {
                    // Out-of-range text also lands in the catch, for example "300" for a Byte
                    // field.
                    number = Byte.valueOf(v);
                } else if (Short.class.isAssignableFrom(aClass)) {
                    number = Short.valueOf(v);
                } else if (Integer.class.isAssignableFrom(aClass)) {
                    number = Integer.valueOf(v);
                } else if (Long.class.isAssignableFrom(aClass)) {
                    number = Long.valueOf(v);
                } else if (Float.class.isAssignableFrom(aClass)) {
                    number = Float.valueOf(v);
                } else if (Double.class.isAssignableFrom(aClass)) {
                    number = Double.valueOf(v);
                } else if (Number.class.isAssignableFrom(aClass)) {
                    // Example: a BigDecimal field given "1.5" gets a Double 1.5 here, not a
                    // BigDecimal.
                    number = Double.valueOf(v);
                }
            } catch (NumberFormatException e) {
                LOG.error("Failed to convert string '" + v + "' into class " + aClass.getName() + ":" + e.toString());
                // Returning here skips setFieldValue, so the field keeps its previous value and
                // only the error is logged.
                return;
            }
        }
        setFieldValue(number, false);
    }

    @Override
    protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
        if ("value".equals(propertyName)) {
            Type targetType = getType().getTypeArguments().get(0).getType();
            Class<?> tClass = targetType.getInstanceClass();
            // A null value skips the class check and is stored as is, which clears the field.
            if (value != null) {
                Class<?> valueClass = value.getClass();
                // No widening: an Integer value for a Long field is rejected.
                if (!tClass.isAssignableFrom(valueClass)) {
                    throw new ClassCastException("value of class: " + valueClass.getName() + " cannot be cast into: " + tClass.getName());
                }
            }
            setFieldValue(value, true);
        } else {
            super.setImpl(property, propertyName, value);
        }
    }

    @Override
    @NotNull
    public Map<String, ?> getClientSpec() {
        Map<String, Object> viewSpec = buildClientSpec("NumberField");
        // The inherited cellEditorMode flag is sent to the client as the config entry.
        viewSpec.put("config", cellEditorMode);
        return viewSpec;
    }
}

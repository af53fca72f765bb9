/*
 * Presents an existing parameter with its value type replaced by a concrete type, and hands its
 * name, nullability, class override, metatype, string form and every other property lookup to the
 * wrapped parameter. ConstructedType builds one whenever substituting its type arguments changes a
 * method or event parameter's value type, so callers see the specialized type while the original
 * metadata stays in place.
 */
package com.raldaro.forge.ui.core.data;

import com.raldaro.forge.data.Parameter;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class ConstructedParameter implements Parameter {

    /**
     * The wrapped parameter, which supplies everything except the value type and is only read,
     * never changed.
     */
    private final Parameter baseParameter;
    private final Type actual;

    public ConstructedParameter(@NotNull Parameter baseParameter, @NotNull Type actual) {
        this.baseParameter = baseParameter;
        this.actual = actual;
    }

    @NotNull
    @Override
    public String getName() {
        return baseParameter.getName();
    }

    @NotNull
    @Override
    public Type getValueType() {
        return actual;
    }

    @Override
    public boolean isNullable() {
        return baseParameter.isNullable();
    }

    @Override
    public Class<?> getClassOverride(@NotNull ClassLoader classLoader) {
        return baseParameter.getClassOverride(classLoader);
    }

    @NotNull
    @Override
    public Type getType() {
        return baseParameter.getType();
    }

    /**
     * Each get overload intercepts the name "valueType" and answers with the substituted type, so
     * a generic property lookup agrees with getValueType and does not report the wrapped
     * parameter's unsubstituted type. The Property overloads match by the property's name.
     */
    @Override
    public <T> T get(@NotNull String parameterName) {
        if ("valueType".equals(parameterName)) {
            return (T) actual;
        }
        return baseParameter.get(parameterName);
    }

    @Override
    public <T> T get(@NotNull Property property) {
        if ("valueType".equals(property.getName())) {
            return (T) actual;
        }
        return baseParameter.get(property);
    }

    @Override
    public <T> T get(@NotNull String parameterName, @NotNull Locale locale) {
        if ("valueType".equals(parameterName)) {
            return (T) actual;
        }
        return baseParameter.get(parameterName, locale);
    }

    @Override
    public <T> T get(@NotNull Property property, @NotNull Locale locale) {
        if ("valueType".equals(property.getName())) {
            return (T) actual;
        }
        return baseParameter.get(property, locale);
    }

    @Override
    public String toString() {
        return baseParameter.toString();
    }

}

/*
 * Presents an existing property with its value type replaced by a concrete type, and forwards its
 * name, description, nullability, default value, getter, setter, metatype and string form to the
 * wrapped property. ConstructedType.loadProperties creates one for each inherited property whose
 * value type changes when the base type's parameters are replaced by the constructed type's
 * arguments. Properties whose type does not change are used as they are.
 */
package com.raldaro.forge.ui.core.data;

import com.raldaro.forge.data.Accessor;
import com.raldaro.forge.data.BlockRichText;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConstructedProperty implements Property {

    private final Property baseProperty;
    /**
     * The value type after substitution, such as a concrete type standing where the base type had
     * a type parameter. Both getValueType and any "valueType" lookup return it.
     */
    private final Type actual;

    public ConstructedProperty(@NotNull Property baseProperty, @NotNull Type actual) {
        this.baseProperty = baseProperty;
        this.actual = actual;
    }

    @NotNull
    @Override
    public String getName() {
        return baseProperty.getName();
    }

    @Override
    public BlockRichText getDescription(@NotNull Locale locale) {
        return baseProperty.getDescription(locale);
    }

    @NotNull
    @Override
    public Type getValueType() {
        return actual;
    }

    @Override
    public boolean isNullable() {
        return baseProperty.isNullable();
    }

    @Override
    public <T> T getDefaultValue() {
        return baseProperty.getDefaultValue();
    }

    @Nullable
    @Override
    public Accessor getGetter() {
        return baseProperty.getGetter();
    }

    @Nullable
    @Override
    public Accessor getSetter() {
        return baseProperty.getSetter();
    }

    /**
     * This is the property's own metatype, taken from the wrapped property, and is distinct from
     * the substituted value type.
     */
    @NotNull
    @Override
    public Type getType() {
        return baseProperty.getType();
    }

    /**
     * All four get overloads answer "valueType" from the substituted type and send every other
     * name, with or without a locale, to the wrapped property.
     */
    @Override
    public <T> T get(@NotNull String propertyName) {
        if ("valueType".equals(propertyName)) {
            return (T) actual;
        }
        return baseProperty.get(propertyName);
    }

    @Override
    public <T> T get(@NotNull Property property) {
        if ("valueType".equals(property.getName())) {
            return (T) actual;
        }
        return baseProperty.get(property);
    }

    @Override
    public <T> T get(@NotNull String propertyName, @NotNull Locale locale) {
        if ("valueType".equals(propertyName)) {
            return (T) actual;
        }
        return baseProperty.get(propertyName, locale);
    }

    @Override
    public <T> T get(@NotNull Property property, @NotNull Locale locale) {
        if ("valueType".equals(property.getName())) {
            return (T) actual;
        }
        return baseProperty.get(property, locale);
    }

    @Override
    public String toString() {
        return baseProperty.toString();
    }

}

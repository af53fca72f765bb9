/*
 * Answers property reads for a typed structure. Reads by name first look up the property on the
 * type and throw for unknown names, while reads by Property skip that lookup. Every read ends in
 * one private get, which prefers the property's getter over the subclass's getImpl. Subclasses
 * supply values through getImpl and can tell listeners of changes through emitPropertyChanged.
 */
package com.raldaro.forge.datasupport.util;

import java.util.Locale;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A structure of a given type. Each read is checked against the type's properties and answered by
 * getImpl; a property's getter, where it has one, answers instead.
 */
public abstract class BaseStructure extends BaseEventEmitter implements Structure {
    protected final Type type;

    protected BaseStructure(@NotNull Type type) {
        this.type = type;
    }

    @NotNull
    public Type getType() {
        return type;
    }

    public <T> T get(@NotNull String propertyName) {
        // The name goes through getPropertyChecked, so an unknown name throws
        // IllegalArgumentException before any value is read.
        return get(getPropertyChecked(propertyName), propertyName, null);
    }

    public <T> T get(@NotNull Property property) {
        // The given property is used without checking that it belongs to this structure's type.
        return get(property, property.getName(), null);
    }

    public <T> T get(@NotNull String propertyName, @NotNull Locale locale) {
        return get(getPropertyChecked(propertyName), propertyName, locale);
    }

    public <T> T get(@NotNull Property property, @NotNull Locale locale) {
        return get(property, property.getName(), locale);
    }

    /**
     * Emits "propertyChanged" with the new value, the property's name and this object.
     */
    protected void emitPropertyChanged(@NotNull String propertyName, @Nullable Object value) {
        // Arguments come in the order value, name, then this structure, and listeners receive them
        // by position.
        emitEvent("propertyChanged", value, propertyName, this);
    }

    @NotNull
    protected Property getPropertyChecked(@NotNull String propertyName) {
        Property property = getType().getProperty(propertyName);
        if (property == null) {
            throw new IllegalArgumentException("Property '" + propertyName + "' is not defined in type '" + getType().getResolvablePath() + '\'');
        }
        return property;
    }

    @Nullable
    protected abstract Object getImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Locale locale);

    @SuppressWarnings("unchecked")
    private <T> T get(@NotNull Property property, @NotNull String propertyName, @Nullable Locale locale) {
        // The getter receives only this object, so the locale never reaches it. getImpl receives a
        // null locale for reads made without one.
        if (property.getGetter() != null) {
            return (T) property.getGetter().invoke(this);
        }
        return (T) getImpl(property, propertyName, locale);
    }
}

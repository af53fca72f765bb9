/*
 * Describes a type's property: its value type, whether null is allowed, its default and an
 * optional getter and setter.
 */
package com.raldaro.forge.data;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A property of a type.
 */
public interface Property extends TypeMember {
    @NotNull
    Type getValueType();

    boolean isNullable();

    <T> T getDefaultValue();

    @Nullable
    Accessor getGetter();

    @Nullable
    Accessor getSetter();
}

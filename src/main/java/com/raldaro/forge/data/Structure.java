package com.raldaro.forge.data;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * A typed object whose property values are read by name or by property.
 */
public interface Structure extends TypedObject {
    <T> T get(@NotNull String propertyName);

    <T> T get(@NotNull Property property);

    <T> T get(@NotNull String propertyName, @NotNull Locale locale);

    <T> T get(@NotNull Property property, @NotNull Locale locale);
}

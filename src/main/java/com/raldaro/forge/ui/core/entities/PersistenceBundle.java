package com.raldaro.forge.ui.core.entities;

import com.raldaro.forge.data.Storable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A storable store of values addressed by a group and key pair. A missing combination reads as
 * null, so get returns null for both a stored null and an absent entry.
 */
public interface PersistenceBundle extends Storable {

    /**
     * Returns the persisted value for the given group and key. A {@code null}
     * value is associated for non-existing group/key combinations.
     *
     * @param group The group of the value.
     * @param key The key of the value.
     * @return The persisted value associated with the given group and
     * key.
     */
    @Nullable
    Object get(@NotNull String group, @NotNull String key);

    /**
     * Sets a persisted value for the given group and key.
     *
     * @param group The group of value.
     * @param key The key of the value.
     * @param value The value to maintain.
     */
    void set(@NotNull String group, @NotNull String key, @Nullable Object value);
}

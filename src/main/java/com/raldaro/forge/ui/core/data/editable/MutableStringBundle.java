package com.raldaro.forge.ui.core.data.editable;

import com.raldaro.forge.data.BlockRichText;
import com.raldaro.forge.ui.core.data.StringBundle;

import java.util.Properties;

import org.jetbrains.annotations.NotNull;

/**
 * Changes stay pending until store is called. EditableType casts its bundle to this interface, so
 * bundles used with editable types must implement it.
 */
public interface MutableStringBundle extends StringBundle {
    /**
     * Sets the key/value pair passed in to be used when determining the localized property
     * value. The {@link #store} method must be called after making changes, before
     * they are persisted.
     *
     * @param key The key to set the value for.
     * @param value The value to associate with the key.
     */
    void setString(@NotNull String key, @NotNull String value);

    /**
     * Sets the key/value pair passed in to be used when determining the localized property
     * value. The {@link #store} method must be called after making changes, before
     * they are persisted.
     *
     * @param key The key to set the value for.
     * @param value The value to associate with the key.
     */
    void setBlockRichText(@NotNull String key, @NotNull BlockRichText value);

    /**
     * Removes the key passed in and its associated value. The {@link #store} method
     * must be called after making changes, before they are persisted.
     *
     * @param key The key to remove.
     */
    void removeKey(@NotNull String key);

    /**
     * Returns the root set of {@code Properties}.
     *
     * @return The root set of {@code Properties}.
     */
    @NotNull Properties getRoot();

    /**
     * Sets the root bundle used.
     *
     * @param root The new root {@code Properties} object.
     */
    void setRoot(@NotNull Properties root);

    /**
     * Persists any changes made.
     */
    void store();

    /**
     * Resets the contents of this bundle.
     */
    void reset();
}

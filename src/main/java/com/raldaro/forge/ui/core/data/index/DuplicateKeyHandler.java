package com.raldaro.forge.ui.core.data.index;

import com.raldaro.forge.data.Structure;

import org.jetbrains.annotations.NotNull;

/**
 * Handles attempts to add duplicate key values to the index.
 */
public interface DuplicateKeyHandler
{
    /**
     * Adds an object to an index that already has one for the key value.
     * @param indexName the name of the index, for error reporting
     * @param existingDataObject the existing data object
     * @param newDataObject the new data object
     * @return true to replace the existing data object with the new one
     */
    boolean handleDuplicateKey(@NotNull String indexName, @NotNull Structure existingDataObject, @NotNull Structure newDataObject);
}

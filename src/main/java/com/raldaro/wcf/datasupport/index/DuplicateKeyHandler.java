/*
 * Callback an index consults when a key already holds an object; returning true replaces that
 * object with the new one.
 */
package com.raldaro.wcf.datasupport.index;

import com.raldaro.wcf.data.wcfdo.DataObject;

import org.jetbrains.annotations.NotNull;

public interface DuplicateKeyHandler {
    boolean handleDuplicateKey(@NotNull DataObject existingObject, @NotNull DataObject newObject);
}

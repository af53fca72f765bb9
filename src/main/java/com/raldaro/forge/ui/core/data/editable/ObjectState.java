/*
 * Ranks an object's health; EditableType compares constants by declaration order, treating those
 * before ERROR as valid.
 */
package com.raldaro.forge.ui.core.data.editable;

import com.raldaro.forge.data.Structure;
import com.raldaro.forge.ui.core.data.StandardType;

import org.jetbrains.annotations.NotNull;

public enum ObjectState {
    VALID,
    WARNING,
    ERROR,
    UNKNOWN;

    private Structure dataObject;

    /**
     * Looks up the data object named after this constant once, then caches it.
     */
    public @NotNull Structure getDataObject() {
        if (dataObject == null) {
            dataObject = (Structure) StandardType.OBJECT_STATE.get(name());
            assert dataObject != null : "Missing object: " + name();
        }

        return dataObject;
    }
}

/*
 * Maps each visualization state constant onto the keyed object of the same name in the registered
 * forge.ui.views.VisualizationState type.
 */
package com.raldaro.forge.ui.views;

import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.data.KeyedObject;

import org.jetbrains.annotations.NotNull;

/**
 * Data wrapper for forge.ui.views.VisualizationState enum.
 */
@SuppressWarnings("UnusedDeclaration")
public enum VisualizationState {
    NOT_AVAILABLE, NORMAL, WARNING, CRITICAL, FATAL, NONE;

    public static final Type TYPE = (Type) NameRegistry.getObject("forge.ui.views.VisualizationState");

    private KeyedObject dataObject;

    @NotNull
    public KeyedObject getDataObject() {
        // Looked up once per constant and then cached; the assert reports a missing entry only
        // when assertions are enabled.
        if (dataObject == null) {
            dataObject = (KeyedObject) TYPE.get(name());
            assert dataObject != null : "Missing state in forge.ui.views.VisualizationState: " + name();
        }
        return dataObject;
    }
}

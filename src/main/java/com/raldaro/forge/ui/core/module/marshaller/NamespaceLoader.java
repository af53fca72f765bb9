/*
 * Resolves the forge.definitions namespace once, at class initialization, and looks up types in it
 * by name.
 */
package com.raldaro.forge.ui.core.module.marshaller;

import com.raldaro.forge.ui.core.data.SimpleNamespace;
import com.raldaro.forge.ui.core.data.StandardType;

import org.jetbrains.annotations.NotNull;

/**
 * Access to the types declared in the forge.definitions namespace.
 */
public class NamespaceLoader {
    public static final String NAME = "forge.definitions";

    public static final SimpleNamespace NS = (SimpleNamespace) StandardType.FORGE.getObject("definitions");

    static {
        // Checked only when assertions are enabled; otherwise a missing namespace surfaces as a
        // NullPointerException at the first getType call.
        assert NS != null : "Namespace " + NamespaceLoader.NAME + " not found";
    }

    private NamespaceLoader() {
        /* does nothing */
    }

    @NotNull
    public static StandardType getType(@NotNull String typeName) {
        final StandardType type = (StandardType) NS.getObject(typeName);
        assert type != null : "Type not found: " + NamespaceLoader.NAME + "." + typeName;
        return type;
    }
}

package com.raldaro.forge.ui.core.data;

import org.jetbrains.annotations.NotNull;

/**
 * Special type parameter that represents local types.
 */
public class LocalTypeParameter extends TypeParameter {
    /**
     * Used as a lookup key when ConstructedType resolves local parameter arguments.
     */
    public LocalTypeParameter(@NotNull String name) {
        super(name);
    }
}

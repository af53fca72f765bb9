/*
 * Holds type info for a declared variable: the type and nullability from TypeArgument, plus a
 * read-only flag and an integer index fixed at construction.
 */
package com.raldaro.forge.ui.core.lang.compiler;

import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;

import org.jetbrains.annotations.NotNull;

class VariableInfo extends TypeArgument {
    private final boolean readOnly;
    private final int index;

    VariableInfo(@NotNull Type type, boolean nullable, boolean readOnly, int index) {
        super(type, nullable);
        this.readOnly = readOnly;
        this.index = index;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public int getIndex() {
        return index;
    }
}

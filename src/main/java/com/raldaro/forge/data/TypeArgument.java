package com.raldaro.forge.data;

import org.jetbrains.annotations.NotNull;

/**
 * An argument of a constructed type: the type that stands for a type parameter, and whether its
 * values may be null (written "Type*").
 */
public class TypeArgument {
    private final Type type;
    private final boolean nullable;

    public TypeArgument(@NotNull Type type) {
        this(type, false);
    }

    public TypeArgument(@NotNull Type type, boolean nullable) {
        this.type = type;
        this.nullable = nullable;
    }

    @NotNull
    public Type getType() {
        return type;
    }

    public boolean isNullable() {
        return nullable;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TypeArgument)) return false;
        TypeArgument that = (TypeArgument) o;
        return nullable == that.nullable && type.equals(that.type);
    }

    @Override
    public int hashCode() {
        return 31 * type.hashCode() + (nullable ? 1 : 0);
    }

    @Override
    public String toString() {
        return nullable ? type.toString() + '*' : type.toString();
    }
}

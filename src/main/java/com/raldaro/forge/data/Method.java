package com.raldaro.forge.data;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A method of a type.
 */
public interface Method extends TypeMember {
    @NotNull
    Type getReturnType();

    boolean isReturnNullable();

    @NotNull
    DataList<? extends Type> getTypeParameters();

    @NotNull
    DataList<? extends Parameter> getParameters();

    /**
     * @param object the target, or null for a static method
     * @param typeArguments the actual types of the arguments
     */
    @Nullable
    Object invoke(@Nullable Object object, @Nullable List<Type> typeArguments, Object... arguments) throws InvocationException;
}

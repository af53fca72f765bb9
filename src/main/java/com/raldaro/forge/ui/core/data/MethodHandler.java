package com.raldaro.forge.ui.core.data;

import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.data.Type;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Argument types are passed apart from the values. A null argument may carry StandardType.NULL
 * rather than a concrete type.
 */
public interface MethodHandler {

    /**
     * Invoke the method with the provided arguments.
     * @param that this or null if static
     * @param argumentTypes actual argument types, may be {@link StandardType#NULL NULL}
     * @param arguments arguments to the method
     * @return the return value of the evaluation, if there is one
     * @throws InvocationException if the invocation fails
     */
    @Nullable
    Object invoke(@Nullable Object that, List<Type> argumentTypes, Object ... arguments) throws InvocationException;

}

package com.raldaro.forge.data;

/**
 * A function of the forge language.
 */
public interface Function {
    Object invoke(Object... arguments) throws InvocationException;
}

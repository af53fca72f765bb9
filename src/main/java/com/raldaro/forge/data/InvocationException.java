package com.raldaro.forge.data;

/**
 * Thrown when a function, a method or an expression fails.
 */
public class InvocationException extends Exception {
    public InvocationException(String message) {
        super(message);
    }

    public InvocationException(String message, Throwable cause) {
        super(message, cause);
    }
}

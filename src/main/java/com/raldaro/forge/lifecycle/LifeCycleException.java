package com.raldaro.forge.lifecycle;

/**
 * Thrown when a life cycle step of a cartridge fails.
 */
public class LifeCycleException extends Exception {
    public LifeCycleException(String message) {
        super(message);
    }

    public LifeCycleException(String message, Throwable cause) {
        super(message, cause);
    }
}

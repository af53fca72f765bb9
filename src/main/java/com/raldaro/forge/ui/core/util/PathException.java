package com.raldaro.forge.ui.core.util;

/**
 * Thrown when a path (an index path, an absolute path) cannot be evaluated over an object.
 */
public class PathException extends Exception {

    public PathException(String message) {
        super(message);
    }

    public PathException(String message, Throwable cause) {
        super(message, cause);
    }
}

package com.raldaro.wcf.core.module.converter;

/**
 * Thrown when a module or settings document cannot be read or converted to the current version.
 */
public class ConverterException extends Exception {

    public ConverterException(String message) {
        super(message);
    }

    public ConverterException(String message, Throwable cause) {
        super(message, cause);
    }
}

/*
 * Checked exception thrown when an input component cannot produce a submitted value.
 */
package com.raldaro.wcf.components.input.bean;

public class InvalidBeanValueException extends Exception {

    public InvalidBeanValueException(String message) {
        super(message);
    }
}

package com.raldaro.wcf.portal.components.table;

/**
 * Thrown when a table model cannot get or refresh its data.
 */
public class TableModelException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Constructs the exception for a cause.
     *
     * @param cause The error that stopped the model.
     */
    public TableModelException(Throwable cause) {
        super(cause);
    }
}

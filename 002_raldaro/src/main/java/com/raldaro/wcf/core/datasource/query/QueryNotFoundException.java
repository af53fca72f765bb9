package com.raldaro.wcf.core.datasource.query;

/**
 * Thrown when a query id (a module query or a "customQuery:" id) names no query.
 */
public class QueryNotFoundException extends Exception {

    public QueryNotFoundException(String message) {
        super(message);
    }

    public QueryNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}

package com.raldaro.wcf.core.datasource.query;

import com.raldaro.wcf.data.DataSourceException;

/**
 * Thrown when a query id (a module query or a "customQuery:" id) names no query; callers that run
 * queries handle it as the data source failure it is.
 */
public class QueryNotFoundException extends DataSourceException {

    public QueryNotFoundException(String message) {
        super(message);
    }

    public QueryNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}

package com.raldaro.wcf.publicapi.code;

import com.raldaro.wcf.data.DataSourceException;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A helper class that ties in query-specific-related unit tests.
 */
public interface QueryUnitTestHelper extends UnitTestHelper
{
    /**
     * Gets the qualified instance ID associated with this unit test. (e.g. <tt>test.queryName</tt>)
     * @return the qualified instance ID of the (query) under test
     */
    @NotNull
    public String getQueryId();

    /**
     * Invokes the query under test using the given parameters.
     * @param params parameters to pass
     * @return result of the query
     * @throws DataSourceException if the query cannot be executed
     */
    public List<?> invoke( Object... params ) throws DataSourceException;
}

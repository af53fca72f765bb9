/*
 * Acts as a custom query service that offers no queries: the listing is empty, every lookup finds
 * nothing and preparing a query is not supported.
 */
package com.raldaro.wcf.proto3.services;

import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.datasource.PreparedQuery;
import com.raldaro.wcf.data.query.CustomQuery;
import com.raldaro.wcf.services.CustomQueryService;
import com.raldaro.wcf.services.query.CustomQueryContext;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A null implementation of the {@code CustomQueryService}. Replace when needed
 *
 */
public class CustomQueryServiceImpl implements CustomQueryService {

    /**
     * Returns an empty collection
     * {@inheritDoc}
     */
    @NotNull
    public Collection<CustomQuery> getQueries() {
        // Immutable shared empty list, so callers cannot add queries through it.
        return Collections.emptyList();
    }

    /**
     * Returns null
     * {@inheritDoc}
     */
    @Nullable
    public CustomQuery getQuery(@NotNull String id) {
        return null;
    }

    /**
     * Throws an <code>UnsupportedOperationException</code>
     * {@inheritDoc}
     */
    @NotNull
    public PreparedQuery getPreparedQuery(@NotNull CustomQuery query, @NotNull CustomQueryContext queryContext) throws DataSourceException {
        // Since getQueries and getQuery never yield a query, any query reaching this method came
        // from elsewhere, and it is rejected.
        throw new UnsupportedOperationException();
    }

}

package com.raldaro.wcf.services;

import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.datasource.PreparedQuery;
import com.raldaro.wcf.data.query.CustomQuery;
import com.raldaro.wcf.services.query.CustomQueryContext;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Looks up custom queries by name and turns one into a PreparedQuery for a context. getQuery
 * returns null for an unknown name, so check the result before passing it to getPreparedQuery,
 * whose arguments must not be null.
 */
@SuppressWarnings({"UnusedDeclaration"})
public interface CustomQueryService {

    /**
     * Returns all the custom queries.
     *
     * @return All the custom queries.
     */
    @NotNull
    Collection<CustomQuery> getQueries();

    /**
     * Returns the named custom query.
     *
     * @param name The name of the custom query.
     * @return The named custom query.  If no custom query with the specified name
     * was found, then null will be returned.
     */
    @Nullable
    CustomQuery getQuery(@NotNull String name);

    /**
     * Returns a prepared query for this context.
     *
     * @param query   The custom query to get the prepared query for.
     * @param context The context to get the query for.
     * @return A prepared query.
     * @throws com.raldaro.wcf.data.DataSourceException
     *
     */
    @NotNull
    PreparedQuery getPreparedQuery(@NotNull CustomQuery query, @NotNull CustomQueryContext context)
            throws DataSourceException;

}

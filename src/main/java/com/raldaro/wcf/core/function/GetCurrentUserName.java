package com.raldaro.wcf.core.function;

import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.datasource.ParameterizedPreparedQuery;
import com.raldaro.wcf.data.datasource.PreparedQueryContext;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.publicapi.code.FunctionHelper;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Provides the user name for the current session.
 */
public class GetCurrentUserName
    implements ParameterizedPreparedQuery
{
    /**
     * Creates a new GetCurrentUserName instance.
     */
    public GetCurrentUserName()
    {
        // Intentionally left blank.
    }

    /** {@inheritDoc} */
    public void setParameters(@NotNull final List<?> parameters)
    {
        // We will ignore these
    }

    /** {@inheritDoc} */
    public void setTimeRange(@NotNull final SpecificTimeRange timeRange)
    {
        // We will ignore this range
    }

    /**
     * Gets the user name for this session.
     * @param helper function helper
     * @return The user name for this session.
     */
    public static String getUser(FunctionHelper helper)
    {
        // The static function reads the user from the function helper, while the query form
        // captures it in init.
        return helper.getUser();
    }

    /** {@inheritDoc} */
    public void init(@NotNull final PreparedQueryContext context)
    {
        // Captured once, so execute must come after init; before init, execute returns a list
        // holding null.
        this.user = context.getUser();
    }

    /** {@inheritDoc} */
    public List<?> execute() throws DataSourceException
    {
        // The user name is returned as the only element of the result list.
        return Collections.singletonList(this.user);
    }

    /** User name for the current session. */
    private String user;
}

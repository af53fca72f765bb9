package com.raldaro.wcf.core.function;

import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.datasource.PreparedQuery;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.publicapi.code.FunctionHelper;
import com.raldaro.wcf.services.AuthorizationService;
import com.raldaro.wcf.services.Registry;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Check for permission to view data.
 */
public class CheckPermissionQuery
    implements PreparedQuery
{
    /**
     * Checks to see if the given permission can be
     * retrieved.
     * @param helper Function helper.
     * @return True if the permission can be retrieved.
     */
    public static boolean checkPermission(FunctionHelper helper)
    {
        // A missing argument throws on this path, while the query path returns false for a null
        // parameter.
        Object o = helper.getArguments().get("permission");

        if (o == null)
            throw new IllegalArgumentException("the value of the permission parameter is null");

        return checkPermission(o);
    }

    /** {@inheritDoc} */
    public List<?> execute() throws DataSourceException
    {
        // Only the first parameter is used; any further ones are ignored.
        Object o = this.parameters.get(0);

        assert this.parameters != null && ! this.parameters.isEmpty() : "The parameters list must contain one object";

        // The boolean is returned as the only element of the result list.
        return Collections.singletonList(checkPermission(o));
    }

    /**
     * Checks for a permission. returns false if can't
     * retrieve permission or user doesn't have it.
     * @param o permission object..
     * @return True if permission retrieved.
     */
    private static boolean checkPermission(Object o)
    {
        if (o == null)
            return false;

        // The permission is looked up by its string form, so any object whose toString gives the
        // permission name is accepted.
        return AUTHORIZATION_SERVICE.checkPermission(o.toString());
    }

    /** Implements {@link PreparedQuery#setParameters}. */
    public void setParameters(@NotNull List<?> parameters)
    {
        this.parameters = parameters;
    }

    /** Implements {@link PreparedQuery#setTimeRange}. */
    public void setTimeRange(@NotNull SpecificTimeRange timeRange)
    {
        // there is no time range in the permission query
    }

    /** Service used for getting permissions. */
    private static final AuthorizationService AUTHORIZATION_SERVICE =
        Registry.getInstance(AuthorizationService.class);

    /** Criteria parameters. */
    private List<?> parameters;
}

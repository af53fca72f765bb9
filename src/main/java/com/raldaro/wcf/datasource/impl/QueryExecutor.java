package com.raldaro.wcf.datasource.impl;

import com.raldaro.wcf.data.datasource.DataSourceType;
import com.raldaro.wcf.data.query.QueryInfo;
import com.raldaro.wcf.datasupport.util.NameAndPath;
import com.raldaro.wcf.datasupport.util.PathException;
import com.raldaro.wcf.datasupport.util.PathUtils;
import com.raldaro.wcf.datasupport.util.QueryUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Query executor
 *
 * @deprecated
 */
@Deprecated
public class QueryExecutor extends com.raldaro.wcf.datasupport.query.QueryExecutor {

    private static final Log LOG = LogFactory.getLog(QueryExecutor.class);

    /**
     * Create a query executor for this data source type and query info structure.
     *
     * @param dataSourceType the data source type we are querying.
     * @param info           the query info for this reference.
     * @deprecated
     */
    @Deprecated
    public QueryExecutor(@Nullable DataSourceType dataSourceType, @NotNull QueryInfo info) {
        super(dataSourceType, info);
    }

    /**
     * Returns the runtime value for the specified parameter reference
     * when resolving the given string.
     *
     * @param pathValue the path value for the parameter root.
     * @return the value this parameter root should be resolved to.
     * @deprecated
     */
    @Deprecated
    @Nullable
    public Object resolvingValue(@NotNull String pathValue) {
        // Only a parameter reference is rewritten. A plain path is returned unchanged. An unset
        // parameter returns null rather than the path.
        NameAndPath np = QueryUtils.parseParameterReference(pathValue);

        // Was there a paramref in the path?
        if (np != null) {
            String parameterName = np.getName();

            // Get the value from the runtime parameters
            Object object = getParameterValue(parameterName);

            // Did we get a value?
            if (object != null) {
                // The path after the parameter name, if any, is walked inside the parameter's
                // value.
                String foundPath = np.getPath();

                // Resolve the remaining paramref path if required
                if (!StringUtils.isEmpty(foundPath)) {
                    assert foundPath != null : "path should not be empty";
                    // If the path cannot be walked, a warning is logged and the parameter's own
                    // value is returned, so the query proceeds rather than failing.
                    try {
                        object = PathUtils.resolvePath(object, foundPath, str);
                    } catch (PathException e) {
                        LOG.warn("Error evaluating the parameterized root path " + foundPath + " in a query", e);
                    }
                }
            }

            return object;
        }
        // Path is not parameterized, so continue on with it unchanged
        return pathValue;
    }

}

package com.raldaro.wcf.datasource.impl;

import com.raldaro.wcf.data.datasource.DataSourceType;
import com.raldaro.wcf.data.query.QueryInfo;
import com.raldaro.wcf.datasource.expressions.EvaluatorHelper;
import com.raldaro.wcf.datasupport.util.NameAndPath;
import com.raldaro.wcf.datasupport.util.PathException;
import com.raldaro.wcf.datasupport.util.PathUtils;
import com.raldaro.wcf.datasupport.util.QueryUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A default query executor.
 *
 * @deprecated use {@link com.raldaro.wcf.datasupport.query.QueryExecutor}
 */
@Deprecated
public class QueryExecutor extends com.raldaro.wcf.datasupport.query.QueryExecutor
  implements EvaluatorHelper
{
  /** The log for this class. */
  private static final Log LOG = LogFactory.getLog(QueryExecutor.class);

  /** Class constructor
   * @param dataSourceType The {@link DataSourceType} for the owning data
   * source
   * @param info Parameters to the query
   */
  @Deprecated
  public QueryExecutor(@Nullable DataSourceType dataSourceType,
    @NotNull QueryInfo info)
  {
    // The data source type may be null and is passed up unchanged.
    super(dataSourceType, info);
  }

  /** Gets the value after resolving any parameters and paths.
   * @param pathValue The object containing the paths associated with objets to
   * use in evaluating the condition.
   * @return The resolved object.
   */
  @Nullable
  @Deprecated
  public Object resolvingValue(@NotNull String pathValue)
  {
    // Null here means pathValue is not a parameter reference, so the text itself is returned as a
    // literal.
    final NameAndPath np = QueryUtils.parseParameterReference(pathValue);
    if(np != null)
    {
      final String parameterName = np.getName();
      // A parameter with no value yields null, and any path after it is not applied.
      Object object = getParameterValue(parameterName);
      if (object != null)
      {
        final String foundPath = np.getPath();
        // With no path, the parameter value itself is the result.
        if (!StringUtils.isEmpty(foundPath))
        {
          assert foundPath != null : "path should not be empty";
          // On a path error the warning is logged and the unresolved parameter value is returned,
          // not null.
          try
          {
            object = PathUtils.resolvePath(object, foundPath, null);
          }
          catch (PathException rve)
          {
            // :todo: i18n
            LOG.warn("Error evaluating the parameterized root path " + foundPath + " in a query", rve);
          }
        }
      }
      return object;
    }
    else
    {
      return pathValue;
    }
  }

}

/*
 * A shared, stateless evaluator that returns a path's value on the given object and time range,
 * and any other value unchanged; it resolves no parameters and has an empty query description.
 */
package com.raldaro.wcf.datasupport.query;

import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.Path;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;

import org.jetbrains.annotations.NotNull;

public class SimpleEvaluationHelper extends BaseEvaluatorHelper
{
  public static final SimpleEvaluationHelper INSTANCE = new SimpleEvaluationHelper();

  private SimpleEvaluationHelper()
  {
  }

  @Override
  @NotNull
  public String getQueryDescription()
  {
    return "";
  }

  @Override
  public Object evaluate(@NotNull Object value, @NotNull Object object, @NotNull SpecificTimeRange timeRange)
      throws DataSourceException
  {
    if (value instanceof Path)
      return ((Path)value).evaluate(object, timeRange);
    else
      return value;
  }
}

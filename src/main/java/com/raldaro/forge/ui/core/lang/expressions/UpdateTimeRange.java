/*
 * Evaluates an object and re-scopes it to a time range computed by a second expression. A
 * time-aware object is replaced by its updated form, a plain data list is wrapped, and anything
 * else is rejected.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.TimeAware;
import com.raldaro.forge.data.TimeRange;
import com.raldaro.forge.ui.core.data.ArrayTimeAwareDataList;

import org.jetbrains.annotations.NotNull;

public class UpdateTimeRange implements Expression {
  private final Expression expression;
  private final Expression timeRange;

  public UpdateTimeRange(@NotNull Expression expression, @NotNull Expression timeRange) {
    this.expression = expression;
    this.timeRange = timeRange;
  }

  public Object getValue(@NotNull Object... frame) throws EvaluationException {
    Object object = expression.getValue(frame);
    if (object == null)
      return null;
    if (!(object instanceof TimeAware)) {
      // A data list that is not time aware is wrapped with its own type and the range, even when
      // the range evaluates to null.
      if (object instanceof DataList) {
        DataList<?> list = (DataList)object;
        return new ArrayTimeAwareDataList<>(list.getType(), list, (TimeRange)timeRange.getValue(frame));
      }
      throw new IllegalStateException("The object to update is not time aware");
    }
    TimeRange tr = (TimeRange)timeRange.getValue(frame);
    // A null range, or one equal to the current range, returns the object unchanged. Only a
    // different range calls update, and the result of that call replaces the object.
    if (tr != null) {
      TimeAware<?> ta = (TimeAware<?>)object;
      if (!tr.equals(ta.getTimeRange()))
        object = ((TimeAware)ta).update(tr);
    }
    return object;
  }
}

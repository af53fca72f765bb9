/*
 * Evaluates each property at most once per handler instance, keyed by property name, and hands the
 * actual work to a subclass's performEvaluation.
 */
package com.raldaro.wcf.datasource.wcfdo;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractHandler<D extends DataObject, P extends Property> implements Handler<D, P> {
  protected Set<String> mResolvedProperties = new HashSet<String>();

  public void evaluate(@NotNull D dataObject, @NotNull P property, SpecificTimeRange timeRange) {

    String resolvedName = property.getName();
    if (!mResolvedProperties.contains(resolvedName)) {
      performEvaluation(dataObject, property, timeRange);
      // The name is recorded only after performEvaluation returns, so a throwing evaluation is
      // retried on the next call; a later call with a different time range for the same name is
      // skipped.
      mResolvedProperties.add(resolvedName);
    }
  }

  protected abstract void performEvaluation(@NotNull D dataObject,
                                            @NotNull P property,
                                            @Nullable SpecificTimeRange timeRange);
}

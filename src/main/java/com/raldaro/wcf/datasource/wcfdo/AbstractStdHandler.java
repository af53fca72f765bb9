package com.raldaro.wcf.datasource.wcfdo;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractStdHandler implements Handler<DataObjectImpl, Property> {

  /**
   * Map of resolved property name and time range.
   * Key is a String define property name - property.getName
   * Value is a TimeRange if the query depends on time range.  For some application query is desired to be done just once, independent on time range query was made for. In such a case value is null.
   */

  private final Map<String, SpecificTimeRange> resolvedProperties = new HashMap<String, SpecificTimeRange>();

  public void evaluate(@NotNull DataObjectImpl dataObject, @NotNull Property property, @Nullable SpecificTimeRange timeRange) {

    String resolvedName = property.getName();
    SpecificTimeRange cachedTimeRange = resolvedProperties.get(resolvedName);

    // Two null ranges count as the same; a null range never matches a non-null one.
    boolean timeRangeSame = (timeRange == null) ? (cachedTimeRange == null) : (cachedTimeRange != null && cachedTimeRange.equals(timeRange));
    // A missing annotation, or one that is not Boolean.TRUE, counts as false.
    boolean ignoreTimeRange = property.getAnnotation("ignoreTimeRange") == Boolean.TRUE;

    // containsKey is needed because a property resolved with ignoreTimeRange is stored with a null
    // value but is still resolved. Otherwise it is re-evaluated whenever the range differs from
    // the cached one.
    if (!resolvedProperties.containsKey(resolvedName) || !(ignoreTimeRange || timeRangeSame)) {
      // The old value is cleared and the name forgotten before evaluating, so if performEvaluation
      // throws, the property is evaluated again on the next call.
      dataObject.set(property, null, timeRange);
      propertyUnresolved(property);
      performEvaluation(dataObject, property, timeRange);
      propertyResolved(property, timeRange, ignoreTimeRange);
    }
  }

  private void propertyResolved(@NotNull Property property, @Nullable SpecificTimeRange timeRange, boolean ignoreTimeRange) {

    String resolvedName = property.getName();
    if (ignoreTimeRange) {
      // Storing null means any later range is skipped while the annotation holds.
      resolvedProperties.put(resolvedName, null);
    }
    else {
      resolvedProperties.put(resolvedName, timeRange);
    }

  }

  private void propertyUnresolved(@NotNull Property property) {

    resolvedProperties.remove(property.getName());
  }

  public abstract void performEvaluation(@NotNull DataObject dataObject, @NotNull Property property, @Nullable SpecificTimeRange timeRange);
}

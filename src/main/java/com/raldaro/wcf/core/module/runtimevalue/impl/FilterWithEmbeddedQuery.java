/*
 * Evaluates an inner operation and, when a non-empty FilterQuery is set, runs that query against
 * the inner result and returns the query's result in its place. The data source type comes from
 * the data objects in the result, and the query's selection type comes from either the single
 * object or the inner operation's metadata. Values treated as null short-circuit to null, and
 * metadata without a data object type is an error. Metadata is passed through unchanged and the
 * summaries are fixed text.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.component.providers.DefaultMetaDataProvider;
import com.raldaro.wcf.core.component.providers.ProviderFromView;
import com.raldaro.wcf.core.data.FilterQuery;
import com.raldaro.wcf.core.datasource.QueryInfoImpl;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.runtimevalue.datapoint.BaseDataPoint;
import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.datasource.DataSourceType;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.datasource.DataSourceManager;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Uses the {@link FilterQuery} property to filter results into a possibly restricted collection.
 */
public class FilterWithEmbeddedQuery implements Operation {
  /**
   * Inner stage that supplies the value to filter; it must be set before evaluate or getMetaData
   * is called.
   */
  private Operation object;
  /**
   * May stay null until getQuery creates it; applyFilter treats null the same as an empty query.
   */
  private FilterQuery query;

  public FilterWithEmbeddedQuery() {
  }

  public Operation getObject() {
    return object;
  }

  public void setObject(Operation object) {
    this.object = object;
  }

  @NotNull
  public FilterQuery getQuery() {
    // Lazily creates an empty query so callers, including JiBX, always get an instance to fill in.
    if (query == null)
      query = new FilterQuery();

    return query;
  }

  public void setQuery(@NotNull FilterQuery query) {
    this.query = query;
  }

  @Override
  @Nullable
  public Object evaluate(@NotNull ComponentContext componentContext, @NotNull TimeRange timeRange) throws RuntimeValueException {
    Object value = object.evaluate(componentContext, timeRange);

    // Values that BaseDataPoint.isNull treats as null return before any metadata lookup or query.
    if (BaseDataPoint.isNull(value)) {
      return null;
    }

    assert value != null;

    View view = componentContext.getView();
    final ContextKeyMetaDataProvider provider;
    if (view == null)
      provider = DefaultMetaDataProvider.INSTANCE;
    else
      provider = new ProviderFromView(view);

    // The data object type is needed even when no query will run, so a missing type fails
    // evaluation either way.
    final ValueMetaData md = object.getMetaData(componentContext, provider);
    final Type dataObjType = md.getDataObjectType();

    if (dataObjType == null) {
      // The metadata's own error message is appended to explain why the type is missing.
      throw new RuntimeValueException("Unable to determine the data object type: " + md.getErrorMessage());
    }

    return applyFilter(componentContext, timeRange, dataObjType, value);
  }

  @Override
  @NotNull
  public ValueMetaData getMetaData(@NotNull ComponentContext componentContext, @NotNull ContextKeyMetaDataProvider provider) {
    // Filtering does not change the metadata, so the inner operation's metadata is returned as is.
    return object.getMetaData(componentContext, provider);
  }

  @Override
  public void renderXmlId(@NotNull Writer out) throws IOException {
    out.append("embedded query");
  }

  @Override
  @NotNull
  public String getShortSummary(@NotNull Locale locale) {
    return "{embedded query}";
  }

  @Override
  public void renderLongHtmlSummary(@NotNull Appendable out, @NotNull Module currentModule, @NotNull String actionPath, @NotNull ComponentContext componentContext) throws IOException {
    out.append("{embedded query}");
  }

  @Nullable
  private Object applyFilter(@NotNull ComponentContext componentContext, @NotNull TimeRange timeRange, @NotNull Type dataObjType, @NotNull Object value) throws RuntimeValueException {
    // Starts as the input so that a null or empty query returns the value unfiltered.
    Object result = value;
    // Without a query the value passes through unfiltered.
    if (query != null && !query.isEmpty()) {
      final String dataSourceTypeName;
      // For a single data object, both the data source type and the selection type come from that
      // object.
      if (value instanceof DataObject) {
        DataObject dataObject = (DataObject) value;
        dataSourceTypeName = dataObject.getDataSourceType();

        // This changes the shared query object, so the selection type from the latest evaluation
        // stays on it.
        query.setSelectionType(dataObject.getType());

      } else if (value instanceof List) {
        @SuppressWarnings({"unchecked"})
        final List<Object> dataObjects = (List<Object>) value;
        // Only the first element is checked, and it decides the data source type for the whole
        // list; on an empty list, get(0) throws IndexOutOfBoundsException.
        final Object firstObject = dataObjects.get(0);

        if (firstObject instanceof DataObject) {
          DataObject dataObject = (DataObject) firstObject;
          dataSourceTypeName = dataObject.getDataSourceType();

          // For a list the selection type comes from the metadata of the evaluated value.
          query.setSelectionType(dataObjType);
        } else {
          throw new RuntimeValueException("The value of the first parameter must be either a data object or a list of data objects");
        }
      } else {
        throw new RuntimeValueException("The value of the first parameter must be either a data object or a list of data objects");
      }

      // A data object with no data source type name yields a null type and so the exception below.
      final DataSourceType dataSourceType = dataSourceTypeName == null ? null : DataSourceManager.getType(dataSourceTypeName);
      if (dataSourceType == null) {
        throw new RuntimeValueException("No DataSourceType found for type: " + dataSourceTypeName);
      } else {
        try {
          // The query runs with a concrete time range built from the context timestamp and with
          // the unfiltered value as its input.
          result = dataSourceType.executeQuery(new QueryInfoImpl(query, timeRange.createTimeRange(componentContext.getTimestamp()), value, Collections.emptyMap(), null));
        } catch (DataSourceException e) {
          // Data source failures are wrapped so callers only handle RuntimeValueException.
          throw new RuntimeValueException("Error executing query", e);
        }
      }

    }

    // Either the original value or the query result, which may be null if the data source returns
    // none.
    return result;
  }
}

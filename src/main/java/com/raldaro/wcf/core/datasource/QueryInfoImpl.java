/*
 * Holds the parameters of one query run: the query, its time range, an optional root object and
 * the arguments, all stored by reference. It also carries an optional trace list: tracing is on
 * only when a list was given, and trace appends messages to that list.
 */
package com.raldaro.wcf.core.datasource;

import com.raldaro.wcf.data.query.ConfigurableQuery;
import com.raldaro.wcf.data.query.QueryInfo;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class QueryInfoImpl implements QueryInfo {
  
  private final ConfigurableQuery query;
  private final SpecificTimeRange timeRange;
  private final Object root;
  private final Map<String, ?> arguments;
  /**
   * Null turns tracing off; a given list is appended to in place, so the caller sees every
   * message.
   */
  private List<String> traceInfo;
  
  public QueryInfoImpl(@NotNull ConfigurableQuery query, @NotNull SpecificTimeRange timeRange, @Nullable Object root, @NotNull Map<String, ?> arguments, @Nullable List<String> traceInfo) {
    this.query = query;
    this.timeRange = timeRange;
    this.root = root;
    this.arguments = arguments;
    this.traceInfo = traceInfo;
  }
  
  @NotNull
  public ConfigurableQuery getQuery() {
    return query;
  }
  
  @NotNull
  public SpecificTimeRange getTimeRange() {
    return timeRange;
  }
  
  @Nullable
  public Object getRoot() {
    return root;
  }
  
  public boolean isTraceEnabled() {
    // Tracing is decided by the constructor argument alone.
    return traceInfo != null;
  }
  
  @NotNull
  public Map<String, ?> getArguments() {
    return arguments;
  }
  
  public void trace(@NotNull String message) {
    // With no list, messages are dropped silently.
    if (traceInfo != null) {
      traceInfo.add(message);
    }
  }
}

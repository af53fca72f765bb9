/*
 * Contract that a data source type registers with DataSourceManager to look up, list, delete and
 * configure its instances by id, each configured through a string-to-string property map.
 * DataSourceManager.closeAll calls close() on every registered handler.
 */
package com.raldaro.wcf.datasupport.datasource;

import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.datasource.DataSource;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface InstanceHandler {

  @Nullable
  DataSource getInstance(@NotNull String id);

  @NotNull
  Collection<String> getInstanceIds();

  void deleteInstance(@NotNull String id) throws DataSourceException;

  @Nullable
  Map<String, String> getProperties(@NotNull String id);

  boolean instanceExists(@NotNull String id);

  void setProperties(@NotNull String id, @NotNull Map<String, String> properties) throws DataSourceException;

  void close();
}

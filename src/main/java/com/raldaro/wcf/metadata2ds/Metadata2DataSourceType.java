/*
 * Describes the "metadata2" data source type and acts as its factory, creating Metadata2DataSource
 * instances that carry only their instance id. Name and description come from the metadata2
 * namespace, and the root object type is the namespace's "Root" type. Queries are answered from
 * the module index manager through an IndexedQueryExecutor.
 */
package com.raldaro.wcf.metadata2ds;

import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.index.IndexedQueryExecutor;
import com.raldaro.wcf.core.util.Metadata2NamespaceLoader;
import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.datasource.DataSource;
import com.raldaro.wcf.data.datasource.DataSourceEditor;
import com.raldaro.wcf.data.datasource.DataSourceFactory;
import com.raldaro.wcf.data.datasource.DataSourceType;
import com.raldaro.wcf.data.query.QueryInfo;
import com.raldaro.wcf.data.wcfdo.Type;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class Metadata2DataSourceType implements DataSourceType, DataSourceFactory {
  public static final String TYPE_ID = "metadata2";
  public static final Type ROOT = Metadata2NamespaceLoader.getType("Root");

  @Override
  @NotNull
  public String getId() {
    return TYPE_ID;
  }

  @Override
  @NotNull
  public String getDisplayName(@NotNull Locale locale) {
    return Metadata2NamespaceLoader.NS.getDisplayName(locale);
  }

  @Override
  @NotNull
  public String getDescription(@NotNull Locale locale) {
    return Metadata2NamespaceLoader.NS.getDescription(locale);
  }

  @Override
  public DataSourceEditor getEditor() throws DataSourceException {
    return null;
  }

  @Override
  @NotNull
  public Type getDataObjectRootType() throws DataSourceException {
    return ROOT;
  }

  @Override
  public List<?> executeQuery(@NotNull QueryInfo info) throws DataSourceException {
    // A new executor is made for each query, from this type, the query and the shared module index
    // manager.
    return new IndexedQueryExecutor(this, info, ModuleManager.INDEX_MANAGER).execute();
  }

  @NotNull
  public DataSource createDataSource(@NotNull String instanceId, @NotNull Map<String, String> properties) throws DataSourceException {
    // The properties map is not read, so instances differ only by their id.
    return new Metadata2DataSource(instanceId);
  }
}

// Stand-in for the monitoring server's data source: one instance of the data source type "sample", over the hosts
// and metrics read from its data file (see SampleDataSourceType). Named in the README.
package com.raldaro.wcf.sampleds;

import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.datasource.DataSource;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;

import org.jetbrains.annotations.NotNull;

/**
 * Its objects' unique ids are their paths from the root, as "/hosts[name='system10']/metrics[name='cpu']", and
 * resolveUniqueId evaluates them again from the root.
 */
public class SampleDataSource implements DataSource {
  public static final String ROOT_ID = "/";

  private final String id;
  private final DataObject root;

  public SampleDataSource(@NotNull String id, @NotNull DataObject root) {
    this.id = id;
    this.root = root;
  }

  @NotNull
  public String getId() {
    return id;
  }

  @NotNull
  public String getDataSourceType() {
    return SampleDataSourceType.TYPE_ID;
  }

  public String getDescription() {
    return null;
  }

  public void close() {
    // Nothing to release: the data file was read whole
  }

  @NotNull
  public DataObject getRootNode() {
    return root;
  }

  public DataObject resolveUniqueId(@NotNull String uniqueId, @NotNull SpecificTimeRange timeRange) throws DataSourceException {
    if (ROOT_ID.equals(uniqueId)) {
      return root;
    }
    if (!uniqueId.startsWith(ROOT_ID)) {
      return null;
    }
    try {
      Object object = root.get(uniqueId.substring(ROOT_ID.length()), timeRange);
      return object instanceof DataObject ? (DataObject) object : null;
    } catch (IllegalArgumentException e) {
      throw new DataSourceException("Incorrect identifier: " + uniqueId, e);
    }
  }
}

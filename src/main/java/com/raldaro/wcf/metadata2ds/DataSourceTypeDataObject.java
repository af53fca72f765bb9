/*
 * Wraps a registered data source type as a data object of type "DataSourceType", held under the
 * root's "dataSourceTypes" property. Property reads go through get, which answers each property
 * name from the wrapped type or from the data source manager. A read of "instances" builds a fresh
 * DataSourceDataObject for each instance the type's handler returns. Each child gets this object
 * as its parent, so the child reports this object as its "dataSourceType".
 */
package com.raldaro.wcf.metadata2ds;

import com.raldaro.wcf.core.util.Metadata2NamespaceLoader;
import com.raldaro.wcf.data.datasource.DataSource;
import com.raldaro.wcf.data.datasource.DataSourceType;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.datasource.DataSourceManager;
import com.raldaro.wcf.datasupport.datasource.InstanceHandler;
import com.raldaro.wcf.datasupport.wcfdo.BaseDataObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DataSourceTypeDataObject extends BaseDataObject {
  public static final Type TYPE = Metadata2NamespaceLoader.getType("DataSourceType");

  private final DataSourceType wrappedDataSourceType;

  public DataSourceTypeDataObject(@NotNull String dataSourceId, @NotNull DataObject container, @NotNull Property containmentProperty, @NotNull DataSourceType wrappedDataSourceType) {
    super(TYPE, Metadata2DataSourceType.TYPE_ID, dataSourceId, container, containmentProperty);
    this.wrappedDataSourceType = wrappedDataSourceType;
  }

  @Override
  @NotNull
  public String getUniqueId() {
    return "dataSourceType|" + wrappedDataSourceType.getId();
  }

  @SuppressWarnings({"unchecked"})
  protected Object get(@NotNull Property property, @Nullable Locale locale, SpecificTimeRange timeRange) {
    final String propertyName = property.getName();
    if ("uniqueId".equals(propertyName)) {
      return getUniqueId();
    } else if ("id".equals(propertyName)) {
      return wrappedDataSourceType.getId();
    } else if ("name".equals(propertyName)) {
      // A null locale falls back to Locale.ROOT, because the wrapped type's name and description
      // lookups take a non-null locale.
      return wrappedDataSourceType.getDisplayName(locale != null ? locale : Locale.ROOT);
    } else if ("description".equals(propertyName)) {
      return wrappedDataSourceType.getDescription(locale != null ? locale : Locale.ROOT);
    } else if ("instances".equals(propertyName)) {
      InstanceHandler handler = DataSourceManager.getInstanceHandler(wrappedDataSourceType.getId());
      // A type with no instance handler is treated as having no instances, so an empty list is
      // returned rather than null.
      if (handler == null) {
        return Collections.EMPTY_LIST;
      }
      Collection<String> instanceIds = handler.getInstanceIds();
      List<DataObject> list = new ArrayList<DataObject>(instanceIds.size());
      for (String id : instanceIds) {
        DataSource ds = handler.getInstance(id);
        // An id whose instance lookup returns null is skipped, so the list can be shorter than the
        // handler's id collection.
        if (ds != null) {
          list.add(new DataSourceDataObject(dataSourceId, this, property, ds));
        }
      }
      return list;
    } else {
      throw new IllegalArgumentException("Property not valid: " + propertyName);
    }
  }
}

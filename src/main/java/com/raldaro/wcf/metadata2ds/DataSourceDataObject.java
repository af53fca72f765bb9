/*
 * Exposes one data source instance as a data object of the metadata2 type "DataSource", held under
 * a data source type object through its "instances" property. Its unique id, "dataSource|<type
 * id>:<instance id>", is the form that Metadata2DataSource.resolveUniqueId splits apart to rebuild
 * the object.
 */
package com.raldaro.wcf.metadata2ds;

import com.raldaro.wcf.core.util.Metadata2NamespaceLoader;
import com.raldaro.wcf.data.datasource.DataSource;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.BaseDataObject;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DataSourceDataObject extends BaseDataObject {
  private static final Type TYPE = Metadata2NamespaceLoader.getType("DataSource");

  private final DataSource dataSource;

  public DataSourceDataObject(@NotNull String dataSourceId, @NotNull DataObject container, @NotNull Property containmentProperty, @NotNull DataSource dataSource) {
    super(TYPE, Metadata2DataSourceType.TYPE_ID, dataSourceId, container, containmentProperty);
    this.dataSource = dataSource;
  }

  @Override
  @NotNull
  public String getUniqueId() {
    // For type "metadata2" and instance "main" this gives "dataSource|metadata2:main";
    // resolveUniqueId splits the part after the bar at this colon.
    return "dataSource|" + dataSource.getDataSourceType() + ':' + dataSource.getId();
  }

  protected Object get(@NotNull Property property, @Nullable Locale locale, SpecificTimeRange timeRange) {
    final String propertyName = property.getName();
    if ("uniqueId".equals(propertyName)) {
      return getUniqueId();
    } else if ("id".equals(propertyName)) {
      return dataSource.getId();
    } else if ("dataSourceType".equals(propertyName)) {
      // The parent object is the value of this property; both places that build this class pass a
      // DataSourceTypeDataObject as the parent.
      return container;
    } else {
      throw new IllegalArgumentException("Property not valid: " + propertyName);
    }
  }
}

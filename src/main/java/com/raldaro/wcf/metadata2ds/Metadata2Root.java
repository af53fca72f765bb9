/*
 * Root data object of a metadata2 data source, with the fixed unique id "/". Its get answers each
 * root property from a static manager: version details, modules, module items read through the
 * module index, registered data source types, and global time ranges. Data source types are
 * wrapped as DataSourceTypeDataObject children of this root. Unknown property names throw
 * IllegalArgumentException.
 */
package com.raldaro.wcf.metadata2ds;

import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.index.FilterInfo;
import com.raldaro.wcf.core.timerange.TimeRangeManager;
import com.raldaro.wcf.core.util.Version;
import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.datasource.DataSourceType;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.datasupport.datasource.DataSourceManager;
import com.raldaro.wcf.datasupport.query.SimpleEvaluationHelper;
import com.raldaro.wcf.datasupport.wcfdo.BaseDataObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Metadata2Root extends BaseDataObject {
  public static final String ID = "/";

  public Metadata2Root(@NotNull String dataSourceId) {
    // The root has no container and no containment property, so both are passed as null.
    super(Metadata2DataSourceType.ROOT, Metadata2DataSourceType.TYPE_ID, dataSourceId, null, null);
  }

  @Override
  @NotNull
  public String getUniqueId() {
    return ID;
  }

  @SuppressWarnings({"unchecked"})
  protected Object get(@NotNull Property property, @Nullable Locale locale, SpecificTimeRange timeRange) {
    String propertyName = property.getName();

    if ("uniqueId".equals(propertyName)) {
      return ID;
    }
    else if ("version".equals(propertyName)) {
      return Version.getVersion();
    }
    else if ("build".equals(propertyName)) {
      return Version.getBuild();
    }
    else if ("wcfXmlVersion".equals(propertyName)) {
      return Version.getWcfXmlVersion();
    }
    else if ("modules".equals(propertyName)) {
      return ModuleManager.getModules();
    }
    else if ("moduleItems".equals(propertyName)) {
      try {
        // Module items are read by asking the index manager for its best index over the
        // "moduleItems" property, then taking the objects that index returns for the given time
        // range.
        final FilterInfo filterInfo = ModuleManager.INDEX_MANAGER.findBestIndex(ModuleManager.MODULE_ITEM_TYPE, propertyName, null, SimpleEvaluationHelper.INSTANCE, timeRange);
        assert filterInfo != null : "Incorrect assumption that there's at least one index for moduleItems";
        return filterInfo.getObjects(ModuleManager.MODULE_ITEM_TYPE, SimpleEvaluationHelper.INSTANCE, timeRange);
      }
      catch (DataSourceException ex) {
        // get declares no checked exceptions, so an index failure is rethrown unchecked, with the
        // property name in the message.
        throw new IllegalStateException("Error evaluating property: " + propertyName, ex);
      }
    }
    else if ("dataSourceTypes".equals(propertyName)) {
      Collection<DataSourceType> dataSourceTypes = DataSourceManager.getTypes();
      List<DataObject> list = new ArrayList<DataObject>(dataSourceTypes.size());
      for (DataSourceType dsType : dataSourceTypes) {
        // Each read builds new wrappers with this root as parent and the "dataSourceTypes"
        // property as containment, the same placement resolveUniqueId gives a single type.
        list.add(new DataSourceTypeDataObject(dataSourceId, this, property, dsType));
      }
      return list;
    }
    else if ("globalTimeRanges".equals(propertyName)) {
      return TimeRangeManager.getGlobalTimeRanges();
    }

    throw new IllegalArgumentException("Property not valid: " + propertyName);
  }
}

/*
 * Serves one metadata2 instance: the root object, a name search over module items, and turning
 * unique ids back into objects. Every lookup goes through Metadata2Root or the static module, data
 * source and time range managers, so the instance keeps nothing but its id. resolveUniqueId reads
 * the text before the first bar as a prefix that picks the kind of object and the rest as its key.
 * It accepts the ids built by the data objects here, such as "/" and
 * "dataSource|<type>:<instance>".
 */
package com.raldaro.wcf.metadata2ds;

import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.ModuleOperationException;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.datasource.DataSource;
import com.raldaro.wcf.data.datasource.DataSourceType;
import com.raldaro.wcf.data.datasource.SearchableDataSource;
import com.raldaro.wcf.data.datasource.search.SearchCriteria;
import com.raldaro.wcf.data.datasource.search.SearchResult;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.datasupport.datasource.DataSourceManager;
import com.raldaro.wcf.datasupport.datasource.InstanceHandler;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Data source over module metadata, data source types and their instances. Its only state is the
 * instance id, so close has nothing to release. A search finds module items by name.
 */
public class Metadata2DataSource implements SearchableDataSource {
  private final String id;

  public Metadata2DataSource(@NotNull String id) {
    this.id = id;
  }

  @Override
  @NotNull
  public String getId() {
    return id;
  }

  @Override
  @NotNull
  public String getDataSourceType() {
    return Metadata2DataSourceType.TYPE_ID;
  }

  @Override
  public String getDescription() {
    return null;
  }

  @Override
  public void close() {
    // Nothing to do here
  }

  @Override
  @NotNull
  public DataObject getRootNode() throws DataSourceException {
    return new Metadata2Root(id);
  }

  /**
   * Finds the module items whose name holds one of the search tokens, ignoring case.
   */
  @NotNull
  public SearchResult search(@NotNull SearchCriteria searchCriteria, @NotNull SpecificTimeRange timeRange) {
    final List<DataObject> found = new ArrayList<DataObject>();
    List<String> tokens = new ArrayList<String>();
    for (String token : searchCriteria.getSearchTokens()) {
      // Tokens are lowercased once with the criteria locale, and names are lowercased below with
      // the same locale, so both sides ignore case the same way.
      tokens.add(token.toLowerCase(searchCriteria.getLocale()));
    }
    Collection<DataObject> items = new Metadata2Root(id).get("moduleItems", timeRange);
    for (DataObject item : items) {
      // String.valueOf turns a null name into the text "null", which is then matched like any
      // other name.
      String name = String.valueOf((Object) item.get("name", timeRange)).toLowerCase(searchCriteria.getLocale());
      for (String token : tokens) {
        if (name.contains(token)) {
          found.add(item);
          // The break stops at the first matching token, so an item is added only once. For tokens
          // "foo" and "item", the name "MyFooItem" lowercases to "myfooitem" and is added a single
          // time.
          break;
        }
      }
    }
    return new SearchResult() {
      @NotNull
      public Iterator<? extends DataObject> getResultIterator() {
        return found.iterator();
      }
    };
  }

  @SuppressWarnings({"unchecked"})
  public DataObject resolveUniqueId(@NotNull String uniqueId, @NotNull SpecificTimeRange timeRange) throws DataSourceException {
    // The root's id "/" has no bar, so it must be checked before the split below.
    if (Metadata2Root.ID.equals(uniqueId)) {
      return getRootNode();
    }

    int separatorIndex = uniqueId.indexOf('|');
    if (separatorIndex == -1) {
      // Any id other than "/" needs a bar to be resolved here; without one the result is null.
      return null;
    }

    // Only the first bar splits, so the suffix may hold further bars: "typeMapping|mod|x" gives
    // prefix "typeMapping" and suffix "mod|x".
    final String prefix = uniqueId.substring(0, separatorIndex);
    final String suffix = uniqueId.substring(separatorIndex+1);

    if ("module".equals(prefix)) {
      try {
        return ModuleManager.getModule(suffix);
      }
      catch (ModuleOperationException ex) {
        throw new DataSourceException("Error loading module: " + suffix, ex);
      }
    }
    else if ("typeMapping".equals(prefix)) {
      // The suffix is split again at its first bar into module id and mapping name, so "mod|x"
      // gives "mod" and "x".
      separatorIndex = suffix.indexOf('|');
      String module = suffix.substring(0, separatorIndex);
      String typeMapping = suffix.substring(separatorIndex+1);
      try {
        return ModuleManager.getModule(module).getTypeMapping(typeMapping);
      }
      catch (ModuleOperationException ex) {
        throw new DataSourceException("Error loading module: " + suffix, ex);
      }
    }
    else if ("unitMapping".equals(prefix)) {
      separatorIndex = suffix.indexOf('|');
      String module = suffix.substring(0, separatorIndex);
      String unitMapping = suffix.substring(separatorIndex+1);
      try {
        return ModuleManager.getModule(module).getUnitMapping(unitMapping);
      }
      catch (ModuleOperationException ex) {
        throw new DataSourceException("Error loading module: " + suffix, ex);
      }
    }
    else if ("dataSourceType".equals(prefix)) {
      final DataSourceType dataSourceType = DataSourceManager.getType(suffix);
      // A type id that is not registered gives null rather than an exception.
      return dataSourceType == null ? null : createDataSourceTypeDataObject(dataSourceType);
    }
    else if ("dataSource".equals(prefix)) {
      // The suffix has the form "<type id>:<instance id>", so "metadata2:main" gives type
      // "metadata2" and instance "main". A suffix with no colon throws rather than returning null.
      int colonIndex = suffix.indexOf(':');
      if (colonIndex == -1) {
        throw new DataSourceException("Incorrect identifier: " + uniqueId);
      }
      String dstId = suffix.substring(0, colonIndex);
      String dsId = suffix.substring(colonIndex+1);
      final DataSourceType dataSourceType = DataSourceManager.getType(dstId);
      if (dataSourceType == null) {
        return null;
      }
      InstanceHandler handler = DataSourceManager.getInstanceHandler(dstId);
      if (handler == null) {
        return null;
      }
      final DataSource dataSource = handler.getInstance(dsId);
      if (dataSource == null) {
        return null;
      }
      // The parent type object is built as the root builds its type children, and the containment
      // property is that type's "instances". The result is therefore placed in the tree where a
      // read of "instances" would put it.
      return new DataSourceDataObject(id, createDataSourceTypeDataObject(dataSourceType), DataSourceTypeDataObject.TYPE.getProperty("instances"), dataSource);
    }
    else if ("timeRange".equals(prefix)) {
      try {
        return TimeRangeUtils.decodeTimeRange(suffix);
      }
      catch (ParseException ex) {
        throw new DataSourceException("Error parsing timeRange: " + uniqueId, ex);
      }
    }
    else {
      try {
        // Any other prefix is tried as a module item type name; an unknown name or a missing
        // definition ends in null.
        ModuleItemType itemType = ModuleItemType.valueOf(prefix);
        return ModuleManager.getDefinition(itemType, suffix);
      }
      catch (IllegalArgumentException e) {
        // Ignore, we can't resolve this id
      }
      catch (DefinitionNotFoundException e) {
        // Ignore, we can't resolve this id
      }
      return null;
    }
  }

  private DataSourceTypeDataObject createDataSourceTypeDataObject(@NotNull DataSourceType dataSourceType) throws DataSourceException {
    return new DataSourceTypeDataObject(id, getRootNode(), Metadata2DataSourceType.ROOT.getProperty("dataSourceTypes"), dataSourceType);
  }

}

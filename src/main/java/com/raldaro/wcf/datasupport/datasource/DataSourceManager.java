/*
 * Holds a process-wide registry of data source types and their instance handlers, both keyed by
 * the type id, plus a set of type ids flagged as singletons. The two maps share the class lock
 * through the synchronized static methods, while the singleton set uses its own lock. Getters hand
 * out copies, so callers can iterate while types are registered or removed.
 */
package com.raldaro.wcf.datasupport.datasource;

import com.raldaro.wcf.data.datasource.DataSourceType;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DataSourceManager {
  private static final Set<String> SINGLETONS = new HashSet<String>();
  private static final Map<String, DataSourceType> TYPES = new HashMap<String, DataSourceType>();
  private static final Map<String, InstanceHandler> HANDLERS = new HashMap<String, InstanceHandler>();
  public static final String DATASOURCE_DESCRIPTOR_PATH = "META-INF/wcf-datasource/";


  private DataSourceManager() {
    //make sure we can't be constructed
  }

  public static boolean isSingleton(@NotNull final String type) {
    synchronized (SINGLETONS) {
      return SINGLETONS.contains(type);
    }
  }

  public static void setSingleton(@NotNull final String type) {
    synchronized (SINGLETONS) {
      SINGLETONS.add(type);
    }
  }

  @NotNull
  public synchronized static Collection<DataSourceType> getTypes() {
    return new ArrayList<DataSourceType>(TYPES.values());
  }

  @Nullable
  public synchronized static DataSourceType getType(String type) {
    return TYPES.get(type);
  }

  @NotNull
  public synchronized static Collection<InstanceHandler> getInstanceHandlers() {
    return new ArrayList<InstanceHandler>(HANDLERS.values());
  }

  @Nullable
  public synchronized static InstanceHandler getInstanceHandler(String type) {
    return HANDLERS.get(type);
  }

  public synchronized static void registerType(@NotNull final DataSourceType dsType,
                                               @NotNull final InstanceHandler instanceHandler) {
    TYPES.put(dsType.getId(), dsType);
    // Re-registering an id replaces the type description, but the handler registered first is kept
    // and the new one is ignored.
    InstanceHandler cachedHandler = HANDLERS.get(dsType.getId());
    if (cachedHandler == null) {
      HANDLERS.put(dsType.getId(), instanceHandler);
    }
  }

  public synchronized static void deleteType(@NotNull final String dsType) {
    HANDLERS.remove(dsType);
    TYPES.remove(dsType);
    // The type id is also passed as the TypeRegistry namespace name to remove.
    TypeRegistry.removeNamespace(dsType);
  }

  public static void closeAll() {
    // Iterates a copy taken under the class lock, so each close() runs without holding that lock.
    for (InstanceHandler handler : getInstanceHandlers()) {
      handler.close();
    }
  }
}

/*
 * Keeps the configured instances of one data source type: a map from instance id to property map,
 * stored as instances.xml in the persistence group "data:" plus the type id, alongside the live
 * DataSource objects for those ids. load reads the stored map through the JiBX serializer, whose
 * unmarshalling calls factory with the type from the context stack. It then either builds
 * DataSources through the factory or, when creation is disabled, fills the live map from broadcast
 * extension events. setProperties and deleteInstance rewrite the whole file with store. Public
 * methods reach the maps only while holding the handler's monitor, which the subscription
 * callbacks also take.
 */
package com.raldaro.wcf.core.datasource;

import com.raldaro.forge.extension.ExtensionRegistrationEvent;
import com.raldaro.forge.extension.ExtensionSubscription;
import com.raldaro.wcf.core.util.jibx.JiBXSerializer;
import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.datasource.DataSource;
import com.raldaro.wcf.data.datasource.DataSourceFactory;
import com.raldaro.wcf.data.datasource.DataSourceType;
import com.raldaro.wcf.datasupport.datasource.InstanceHandler;
import com.raldaro.wcf.services.PersistenceService;
import com.raldaro.wcf.services.Registry;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * a DataSource-Instances-Manager
 *
 */
@SuppressWarnings({"unchecked"})
public class DefaultInstanceHandler implements InstanceHandler, IUnmarshallable, IMarshallable {
  
  private static final String INSTANCES = "instances.xml";
  
  private static final Log LOG = LogFactory.getLog(DefaultInstanceHandler.class);
  private static final JiBXSerializer SERIALIZER = new JiBXSerializer(DefaultInstanceHandler.class);
  
  // Parameter list of the init(String, Map) method that LegacyFactory looks up on the data source
  // class.
  private static final Class<?>[] INIT_PARAMS = new Class<?>[]{
    String.class, Map.class
  };
  // Resolved once when the class loads; every load and store goes through this service.
  private static final PersistenceService PERSISTENCE_SERVICE = Registry.getInstance(PersistenceService.class);
  
  private final DataSourceType dataSourceType;
  private final String group;
  private final DataSourceFactory factory;
  // Set by load after construction; when true the handler never builds DataSources itself, and
  // instances holds only registered extensions of this type.
  private boolean disableCreation;
  // Insertion ordered, so getInstanceIds and the written file keep the stored order; not final
  // because unmarshalling may replace it with the map the Map unmarshaller returns.
  private Map<String, Map<String, String>> properties = new LinkedHashMap<String, Map<String, String>>();
  // Can lack ids that are present in properties, for example when createDataSource failed or no
  // matching extension has been registered yet.
  private final Map<String, DataSource> instances = new HashMap<String, DataSource>();
  
  public static final String JiBX_bindingList = "|com.raldaro.wcf.core.datasource.JiBX_instancesFactory|";
  
  private DefaultInstanceHandler(@NotNull DataSourceType dataSourceType) {
    this.dataSourceType = dataSourceType;
    // Must equal the group load computes, so store writes the same file load reads.
    this.group = "data:" + dataSourceType.getId();
    if (dataSourceType instanceof DataSourceFactory) {
      this.factory = (DataSourceFactory)dataSourceType;
    } else {
      // Backward compat
      this.factory = new LegacyFactory(dataSourceType);
      LOG.warn("Using legacy getDataSourceClass method, please change " + dataSourceType.getClass().getName() + " to implement DataSourceFactory");
    }
  }
  
  // Reads instances.xml for the type. With disableCreation, live DataSources arrive through
  // extension registration events. Otherwise they are built from the stored properties. If reading
  // fails, an empty handler is used; it is written back only when the file is missing or was read
  // but not parsed.
  @NotNull
  public static DefaultInstanceHandler load(@NotNull DataSourceType type, @NotNull Properties properties) {
    // Only the exact String "true" disables creation; "TRUE", another value type or a missing key
    // leave creation on.
    final boolean disableCreation = "true".equals(properties.get("disableCreation"));
    final String group = "data:" + type.getId();
    DefaultInstanceHandler defaultInstanceHandler;
    InputStream is = null;
    boolean readFailed = false;
    try {
      is = PERSISTENCE_SERVICE.get(group, INSTANCES);
      // The type goes in as the context object and reaches factory through the unmarshalling
      // stack.
      defaultInstanceHandler = (DefaultInstanceHandler)SERIALIZER.load("data:", is, type);
      defaultInstanceHandler.disableCreation = disableCreation;
      if (disableCreation) {
        defaultInstanceHandler.registerListener();
      } else {
        defaultInstanceHandler.createInstances();
      }
      return defaultInstanceHandler;
    } catch (FileNotFoundException ignored) {
    } catch (IOException e) {
      // Marks a file that exists but could not be read, so the fallback below does not overwrite
      // it with an empty list.
      readFailed = true;
      LOG.warn("Error reading instances of data source type " + type + " from group " + group, e);
    } catch (JiBXException e) {
      LOG.error("Error loading instances of data source type " + type + " from group " + group, e);
    } finally {
      // Runs on every path, including the successful return; closeQuietly also copes with is still
      // being null when get threw.
      IOUtils.closeQuietly(is);
    }
    // The fallback handler has no stored properties, so no createInstances call is needed.
    defaultInstanceHandler = DefaultInstanceHandler.factory(type);
    defaultInstanceHandler.disableCreation = disableCreation;
    if (disableCreation) {
      defaultInstanceHandler.registerListener();
    }
    if (!readFailed) {
      try {
        defaultInstanceHandler.store();
      } catch (IOException e) {
        LOG.error("Error saving instances.xml for type: " + type.getId(), e);
      } catch (JiBXException e) {
        LOG.error("Error saving instances.xml for type: " + type.getId(), e);
      }
    }
    return defaultInstanceHandler;
  }
  
  @Nullable
  public synchronized DataSource getInstance(@NotNull String instanceId) {
    // Only live instances are consulted: an id whose creation failed, or with creation disabled
    // and no registered extension, yields null and a warning.
    DataSource dataSource = instances.get(instanceId);
    if (dataSource == null) {
      LOG.warn("DataSource not found: "+ dataSourceType.getId() +':'+ instanceId);
    }
    return dataSource;
  }
  
  @NotNull
  public synchronized Collection<String> getInstanceIds() {
    // A copy, so callers can iterate while the handler changes.
    return new LinkedHashSet<String>(properties.keySet());
  }
  
  public synchronized void deleteInstance(@NotNull String id) throws DataSourceException {
    // The in-memory removal stands even when close or store then fails; either failure is wrapped
    // in DataSourceException.
    properties.remove(id);
    DataSource dataSource = instances.remove(id);
    try {
      if (dataSource != null) {
        dataSource.close();
      }
      store();
    } catch (Exception e) {
      throw new DataSourceException(e);
    }
  }
  
  public boolean instanceExists(@NotNull String id) {
    // Not synchronized itself; the lock is taken inside getProperties.
    return getProperties(id) != null;
  }
  
  @Nullable
  public synchronized Map<String, String> getProperties(@NotNull String id) {
    Map<String, String> map = properties.get(id);
    if (map != null) {
      // Callers receive a copy, so editing it changes nothing until they pass it back through
      // setProperties.
      map = new LinkedHashMap<String, String>(map);
    }
    return map;
  }
  
  public synchronized void setProperties(@NotNull String id, @NotNull Map<String, String> properties) throws DataSourceException {
    this.properties.put(id, new LinkedHashMap<String, String>(properties));
    try {
      // Stored before the live instance is touched; if store fails, the new map is already in
      // memory but the old DataSource keeps running.
      store();
    } catch (Exception e) {
      throw new DataSourceException("Error storing properties", e);
    }
    // With creation disabled, only the stored properties change; the live instance comes from
    // extension registration.
    if (!disableCreation) {
      // The old instance is closed before its replacement is built; createInstance logs a
      // DataSourceException rather than throwing, so a failed rebuild leaves the id without a live
      // instance.
      DataSource dataSource = instances.remove(id);
      try {
        if (dataSource != null) {
          dataSource.close();
        }
        createInstance(id, properties);
      } catch (Exception e) {
        throw new DataSourceException(e);
      }
    }
  }
  
  public synchronized void close() {
    // Closes all live instances but keeps properties, so ids are still listed while getInstance
    // returns null for them.
    for (DataSource dataSource : instances.values()) {
      dataSource.close();
    }
    instances.clear();
  }
  
  private void registerListener() {
    // Events are matched on the type id string; extensions of other types are ignored.
    Registry.getBroadcaster().subscribe(new ExtensionSubscription<DataSource>() {
      @NotNull
      public Class<DataSource> getExtensionType() {
        return DataSource.class;
      }
      
      public void extensionRegistered(@NotNull ExtensionRegistrationEvent<DataSource> event) {
        DataSource dataSource = event.getExtension();
        if (dataSource.getDataSourceType().equals(dataSourceType.getId())) {
          synchronized (DefaultInstanceHandler.this) {
            // A second registration with the same id replaces the earlier entry without closing
            // it.
            instances.put(dataSource.getId(), dataSource);
          }
        }
      }
      
      public void extensionUnregistered(@NotNull ExtensionRegistrationEvent<DataSource> event) {
        DataSource dataSource = event.getExtension();
        if (dataSource.getDataSourceType().equals(dataSourceType.getId())) {
          String instanceId = dataSource.getId();
          synchronized (DefaultInstanceHandler.this) {
            instances.remove(instanceId);
          }
        }
      }
    });
  }
  
  private void createInstances() {
    // Only checked when assertions are enabled.
    assert !disableCreation : "disableCreation must be false";
    for (Map.Entry<String, Map<String, String>> e : properties.entrySet()) {
      createInstance(e.getKey(), e.getValue());
    }
  }
  
  private void createInstance(@NotNull String id, @NotNull Map<String, String> params) {
    try {
      // A failure is only logged, so one bad instance does not stop createInstances from building
      // the rest; that id stays absent from instances.
      DataSource dataSource = factory.createDataSource(id, params);
      instances.put(id, dataSource);
    } catch (DataSourceException e) {
      LOG.error("Error initializing DataSource: "+ dataSourceType.getId() +':'+ id, e);
    }
  }
  
  private void store() throws IOException, JiBXException {
    OutputStream os = null;
    try {
      // Writes the properties map, not the live instances; the stream is closed even when
      // serialization fails.
      os = PERSISTENCE_SERVICE.store(group, INSTANCES);
      SERIALIZER.store(this, os);
    } finally {
      IOUtils.closeQuietly(os);
    }
  }
  
  // JiBX binding hooks; the data source type is taken from the unmarshalling stack
  static DefaultInstanceHandler factory(Object o) {
    // The context object must be a DataSourceType, otherwise the cast throws ClassCastException.
    DataSourceType type = (DataSourceType)o;
    return new DefaultInstanceHandler(type);
  }
  
  public static DefaultInstanceHandler JiBX_instances_newinstance_1_0(DefaultInstanceHandler handler, UnmarshallingContext ctx) throws JiBXException {
    if (handler == null) {
      // The object on top of the unmarshalling stack is the type that load passed to the
      // serializer.
      handler = factory(ctx.getStackTop());
    }
    return handler;
  }
  
  public static DefaultInstanceHandler JiBX_instances_unmarshal_1_0(DefaultInstanceHandler handler, UnmarshallingContext ctx) throws JiBXException {
    ctx.pushTrackedObject(handler);
    Map<String, Map<String, String>> properties = handler.properties;
    // The existing map goes into the Map-0 unmarshaller, which fills it, and the field keeps
    // whatever map it returns.
    handler.properties = (Map<String, Map<String, String>>)((IUnmarshallingContext)ctx).getUnmarshaller("java.util.Map-0").unmarshal(properties, ctx);
    ctx.popObject();
    return handler;
  }
  
  public String JiBX_className() {
    return "com.raldaro.wcf.core.datasource.DefaultInstanceHandler";
  }

  public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
    // Delegates to the unmarshaller registered under this class name.
    ctx.getUnmarshaller("com.raldaro.wcf.core.datasource.DefaultInstanceHandler").unmarshal(this, ctx);
  }
  
  public String JiBX_getName() {
    return "com.raldaro.wcf.core.datasource.DefaultInstanceHandler";
  }
  
  public static void JiBX_instances_marshal_1_0(DefaultInstanceHandler handler, MarshallingContext ctx) throws JiBXException {
    ctx.pushObject(handler);
    Map<String, Map<String, String>> properties = handler.properties;
    ((IMarshallingContext)ctx).getMarshaller("java.util.Map-0").marshal(properties, ctx);
    ctx.popObject();
  }
  
  public void marshal(IMarshallingContext ctx) throws JiBXException {
    ctx.getMarshaller("com.raldaro.wcf.core.datasource.DefaultInstanceHandler").marshal(this, ctx);
  }
  
  // Used for types that do not implement DataSourceFactory: for each instance it reflectively
  // calls getDataSourceClass on the type, creates the class with its no-argument constructor, then
  // calls init(id, params).
  private static class LegacyFactory implements DataSourceFactory {
    
    private final DataSourceType dataSourceType;
    
    public LegacyFactory(@NotNull DataSourceType dataSourceType) {
      this.dataSourceType = dataSourceType;
    }
    
    @NotNull
    public DataSource createDataSource(@NotNull String id, @NotNull Map<String, String> params) throws DataSourceException {
      Class<? extends DataSource> dsClass;
      Method init;
      try {
        // getMethod finds public methods only, and the lookup is repeated on every creation.
        Method get = dataSourceType.getClass().getMethod("getDataSourceClass");
        dsClass = (Class<? extends DataSource>)get.invoke(dataSourceType);
        init = dsClass.getMethod("init", INIT_PARAMS);
      } catch (NoSuchMethodException e) {
        throw new DataSourceException(e);
      } catch (InvocationTargetException e) {
        throw new DataSourceException(e);
      } catch (IllegalAccessException e) {
        throw new DataSourceException(e);
      }
      try {
        // Needs an accessible no-argument constructor; an exception thrown by init arrives wrapped
        // in InvocationTargetException.
        DataSource dataSource = dsClass.newInstance();
        init.invoke(dataSource, id, params);
        return dataSource;
      } catch (InstantiationException e) {
        throw new DataSourceException("Error instantiating DataSource Class = \"" + dsClass.getName() + "\" with id = \"" + id, e);
      } catch (IllegalAccessException e) {
        throw new DataSourceException("Error instantiating DataSource Class = \"" + dsClass.getName() + "\" with id = \"" + id, e);
      } catch (InvocationTargetException e) {
        throw new DataSourceException("Error instantiating DataSource Class = \"" + dsClass.getName() + "\" with id = \"" + id, e);
      }
    }
  }
}

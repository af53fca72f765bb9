/*
 * Registers data sources found while scanning: each datasource.properties under
 * META-INF/wcf-datasource/ names a DataSourceType class that is built through the scan's class
 * loader, given the file's properties, paired with an instance handler and registered with
 * DataSourceManager, while units.xml files there load unit definitions. Legacy types also get a
 * namespace in TypeRegistry that exposes their data object types, and a singleton type gets a
 * "default" instance when its handler has none. Failures after the type class name is read are
 * logged rather than thrown.
 */
package com.raldaro.wcf.core.scanners;

import com.raldaro.wcf.core.datasource.DefaultInstanceHandler;
import com.raldaro.wcf.core.util.Resource;
import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.datasource.DataSourceType;
import com.raldaro.wcf.data.datasource.LegacyDataSourceType;
import com.raldaro.wcf.data.wcfdo.Namespace;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasource.units.Units;
import com.raldaro.wcf.datasupport.datasource.DataSourceManager;
import com.raldaro.wcf.datasupport.datasource.InstanceHandler;
import com.raldaro.wcf.datasupport.wcfdo.BaseDataObject;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.datasupport.wcfdo.TypeWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DataSourceLoader implements JarScanner {
    private static final Log LOG = LogFactory.getLog(DataSourceLoader.class);

    /**
     * Keys read from datasource.properties; only the data source type class name is required.
     */
    private static final String DATA_SOURCE_TYPE_CLASS_NAME_KEY = "dataSourceTypeClassName";
    private static final String INSTANCE_HANDLER_CLASS_NAME_KEY = "instanceHandlerClassName";
    private static final String SINGLETON_KEY = "singleton";

    @Override
    public void processResource(@NotNull Resource resource, @NotNull ClassLoader classLoader) {
        if (resource.matches("META-INF/wcf-datasource/", "datasource.properties")) {
            loadType(resource, classLoader);
        } else if (resource.matches("META-INF/wcf-datasource/", "units.xml")) {
            // A units definition: its unit groups form a namespace named by its folder.
            String namespace = resource.getNamespace("META-INF/wcf-datasource/");
            // The units path is the prefix plus the namespace, and the class loader is not passed
            // on.
            Units.loadUnits(namespace, "META-INF/wcf-datasource/" + namespace);
        }
    }

    private static void loadType(@NotNull Resource resource, @NotNull ClassLoader classLoader) {
        InputStream inputStream = null;
        Properties properties = new Properties();
        try {
            inputStream = resource.getInputStream();
            // A read failure is only logged; loading goes on with whatever properties were read,
            // and if the class name is among the missing ones the check below throws.
            properties.load(inputStream);
        } catch (IOException e) {
            LOG.error("Error loading data source definition from " + resource.getName(), e);
        } finally {
            // closeQuietly accepts null, which covers getInputStream failing before a stream was
            // assigned.
            IOUtils.closeQuietly(inputStream);
        }
        String dataSourceTypeClassName = properties.getProperty(DATA_SOURCE_TYPE_CLASS_NAME_KEY);
        if (dataSourceTypeClassName == null) {
            // This exception is thrown before the catch-all block below, so it leaves
            // processResource instead of being logged.
            throw new IllegalStateException("Illegal data source definition found in '" +
                                            resource.getName() + "': missing property '" + DATA_SOURCE_TYPE_CLASS_NAME_KEY + "'");
        }
        // From here on any Throwable, including a ClassCastException from a class of the wrong
        // kind, is logged, so one bad definition does not propagate out of the scan.
        try {
            DataSourceType type = createInstance(dataSourceTypeClassName, DataSourceType.class, classLoader);
            setProperties(type, properties);
            String instanceHandlerClassName = properties.getProperty(INSTANCE_HANDLER_CLASS_NAME_KEY);
            // Without instanceHandlerClassName the default handler is built from the type and the
            // same properties; otherwise the named class is instantiated through the class loader.
            InstanceHandler instanceHandler = instanceHandlerClassName == null ? DefaultInstanceHandler.load(type, properties) :
                                              createInstance(instanceHandlerClassName, InstanceHandler.class, classLoader);
            DataSourceManager.registerType(type, instanceHandler);
            if (type instanceof LegacyDataSourceType) {
                TypeRegistry.addNamespace(new DataSourceTypeNamespace((LegacyDataSourceType) type, classLoader));
            }
            // Only the exact string "true" marks a singleton; when its handler has no instances
            // yet, one with id "default" is created.
            if ("true".equals(properties.getProperty(SINGLETON_KEY))) {
                DataSourceManager.setSingleton(type.getId());
                if (instanceHandler.getInstanceIds().isEmpty()) {
                    Map<String, String> defaultProperties = new HashMap<String, String>();
                    defaultProperties.put("id", "default");
                    instanceHandler.setProperties("default", defaultProperties);
                }
            }
        } catch (Throwable e) {
            LOG.error("Error loading data source definition from " + resource.getName(), e);
        }
    }

    @NotNull
    private static <T> T createInstance(@NotNull String className, @NotNull Class<T> expectedClass, @NotNull ClassLoader classLoader) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        // The class is loaded and initialized through the given loader; asSubclass throws
        // ClassCastException when it is not a subtype of expectedClass, and newInstance needs an
        // accessible no-argument constructor.
        Class<? extends T> clazz = Class.forName(className, true, classLoader).asSubclass(expectedClass);
        return clazz.newInstance();
    }

    private static void setProperties(DataSourceType type, Properties properties) {
        Method setPropertiesMethod = null;
        try {
            Class<? extends DataSourceType> typeClass = type.getClass();
            // getMethod finds only public methods, inherited ones included; on any lookup failure
            // the method stays null and the properties are skipped.
            setPropertiesMethod = typeClass.getMethod("setProperties", Properties.class);
        } catch (Exception e) {
            // If the datasource has no setProperties method, then do nothing
        }
        if (setPropertiesMethod != null) {
            try {
                // Exceptions from the invoked method are logged with the type id and not rethrown,
                // so registration goes on.
                setPropertiesMethod.invoke(type, properties);
            } catch (Exception e) {
                LOG.error("Failed to set properties to data source type: " + type.getId(), e);
            }
        }
    }

    /**
     * Adapts a legacy data source type to a Namespace: name and unique id are both the type id,
     * and the types come from the type's data object types.
     */
    private static class DataSourceTypeNamespace extends BaseDataObject implements Namespace {
        private final LegacyDataSourceType legacyDataSourceType;
        private final ClassLoader classLoader;

        public DataSourceTypeNamespace(@NotNull LegacyDataSourceType legacyDataSourceType, @NotNull ClassLoader classLoader) {
            super(TypeRegistry.WCF_NAMESPACE, "types", "default", null, null);
            this.legacyDataSourceType = legacyDataSourceType;
            this.classLoader = classLoader;
        }

        @Override
        @NotNull
        public String getName() {
            return legacyDataSourceType.getId();
        }

        @Override
        @NotNull
        public String getDisplayName(@NotNull Locale locale) {
            return legacyDataSourceType.getDisplayName(locale);
        }

        @NotNull
        public String getDescription(@NotNull Locale locale) {
            return legacyDataSourceType.getDescription(locale);
        }

        @Override
        public Type getType(@NotNull String name) {
            try {
                return legacyDataSourceType.getDataObjectType(name);
            } catch (DataSourceException e) {
                // A DataSourceException from the lookup is reported as null instead of thrown.
                return null;
            }
        }

        @NotNull
        public Collection<Type> getTypes() {
            return legacyDataSourceType.getDataObjectTypes();
        }

        @Override
        @NotNull
        public ClassLoader getClassLoader() {
            return classLoader;
        }

        @Override
        @NotNull
        public String getUniqueId() {
            return legacyDataSourceType.getId();
        }

        /**
         * Serves property reads by name: a null locale gives the id as the name and Locale.ROOT
         * for the description; "types" wraps each data object type in a TypeWrapper with
         * dataSourceId; any other name throws IllegalArgumentException.
         */
        @SuppressWarnings({"unchecked"})
        protected Object get(@NotNull Property property, @Nullable Locale locale, SpecificTimeRange timeRange) {
            String propertyName = property.getName();
            if ("uniqueId".equals(propertyName)) {
                return legacyDataSourceType.getId();
            }
            if ("name".equals(propertyName)) {
                return locale == null ? legacyDataSourceType.getId() : legacyDataSourceType.getDisplayName(locale);

            }
            if ("description".equals(propertyName)) {
                return legacyDataSourceType.getDescription(locale == null ? Locale.ROOT : locale);
            }
            if ("types".equals(propertyName)) {
                Collection<Type> types = legacyDataSourceType.getDataObjectTypes();
                ArrayList<Object> list = new ArrayList<Object>(types.size());
                for (Type t : types) {
                    list.add(new TypeWrapper(t, dataSourceId));
                }
                return list;
            }
            throw new IllegalArgumentException("Unknown property: " + propertyName);
        }
    }
}

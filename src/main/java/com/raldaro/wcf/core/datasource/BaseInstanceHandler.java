package com.raldaro.wcf.core.datasource;

import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.datasource.DataSource;
import com.raldaro.wcf.data.datasource.DataSourceType;
import com.raldaro.wcf.datasupport.datasource.InstanceHandler;
import com.raldaro.wcf.services.PersistenceService;
import com.raldaro.wcf.services.Registry;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.JiBXException;

/**
 * Base implementation of {@link InstanceHandler}.
 */
public abstract class BaseInstanceHandler implements InstanceHandler {

    private static final Log LOG = LogFactory.getLog(BaseInstanceHandler.class);

    protected static final PersistenceService PERSISTENCE_SERVICE = Registry.getInstance(PersistenceService.class);

    /**
     * The group name for each instance handler is based on its type id.
     */
    protected final DataSourceType dataSourceType;
    protected final String group;

    /**
     * This class maintains a map of data source id to properties. The data
     * source itself is created on demand and cached.
     */
    protected Map<String, Map<String, String>> properties = new LinkedHashMap<String, Map<String, String>>();
    /**
     * Holds only instances already created. The properties map is what store() persists, so
     * anything in this cache can be rebuilt from it.
     */
    private final Map<String, DataSource> instances = new HashMap<String, DataSource>();

    /**
     * Create a new instance handler for the data source type.
     *
     * @param dataSourceType the data source type.
     */
    protected BaseInstanceHandler(@NotNull DataSourceType dataSourceType) {
        this.dataSourceType = dataSourceType;
        // A type id of "x" gives the group "data:x".
        this.group = "data:" + dataSourceType.getId();
    }

    /**
     * Returns null when the id has no properties, or when creating the instance fails. A failed
     * creation is logged and not cached, so the next call tries again.
     */
    @Nullable
    public synchronized DataSource getInstance(@NotNull String id) {
        DataSource datasource = instances.get(id);
        if (datasource == null) {
            Map<String, String> props = properties.get(id);
            if (props == null) {
                LOG.warn("DataSource not found for id: " + id);
                return null;
            } else {
                try {
                    datasource = createInstance(props);
                    // Only a successfully created instance is cached.
                    instances.put(id, datasource);
                } catch (DataSourceException e) {
                    String dsId = dataSourceType.getId() + ':' + id;
                    LOG.error("Error initializing DataSource: " + dsId, e);
                }
            }
        }
        return datasource;
    }

    @NotNull
    public synchronized Collection<String> getInstanceIds() {
        // shallow copy for safety
        return new LinkedHashSet<String>(properties.keySet());
    }

    public synchronized void deleteInstance(@NotNull String id) throws DataSourceException {
        // The properties are removed before store() runs, so the persisted data no longer holds
        // this id. An unknown id still triggers a store.
        properties.remove(id);
        DataSource datasource = instances.remove(id);
        try {
            // remove all traces of this instance
            if (datasource != null) {
                datasource.close();
            }
            // persist the remaining properties
            store();
        }catch (Exception e) {
            // Failures from close() and store() both reach the caller as DataSourceException.
            throw new DataSourceException(e);
        }
    }

    /**
     * This method takes no lock itself; getProperties does, and returns a copy.
     */
    public boolean instanceExists(@NotNull String id){
        return getProperties(id) != null;
    }

    @Nullable
    public synchronized Map<String, String> getProperties(@NotNull String id) {
        Map<String, String> props = properties.get(id);
        if (props != null) {
            props = new LinkedHashMap<String, String>(props);
        }
        return props;
    }

    public synchronized void setProperties(@NotNull String id, @NotNull Map<String, String> properties) throws DataSourceException {
        // The caller's map is copied, so changes the caller makes later do not affect the stored
        // properties.
        this.properties.put(id, new LinkedHashMap<String, String>(properties));

        // remove all traces of this instance
        DataSource dataSource = instances.remove(id);

        // The cached instance was dropped above, so the next getInstance builds it from the new
        // properties. The old instance is closed only after store() returns normally.
        try {
            // persist the properties and close the old instance
            store();
            if (dataSource != null) {
                dataSource.close();
            }
        } catch (Exception e) {
            throw new DataSourceException(e);
        }

    }

    /**
     * Closes all cached instances and clears the instance cache.
     */
    public synchronized void close() {
        // Only instances are closed. The properties stay, so getInstance recreates an instance on
        // demand afterwards.
        for (DataSource dataSource : instances.values()) {
            dataSource.close();
        }
        instances.clear();
    }

    /**
     * Create a new data source instance given the properties.
     *
     * @param properties the parameters passed to the data source when it was defined.
     * @return a new data source.
     * @throws DataSourceException if the data source could not be configured
     *  with the given properties.
     */
    @NotNull
    protected abstract DataSource createInstance(@NotNull Map<String, String> properties)
        throws DataSourceException;

    /**
     * Store properties such that all instances can be recreated.
     *
     * @throws IOException if properties cannot be stored for any reason.
     * @throws JiBXException if properties cannot be stored for mapping reasons.
     */
    protected abstract void store() throws IOException, JiBXException;

}

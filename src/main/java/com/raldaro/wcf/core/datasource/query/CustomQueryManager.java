package com.raldaro.wcf.core.datasource.query;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.theme.Theme;
import com.raldaro.wcf.core.util.Resource;
import com.raldaro.wcf.core.util.jibx.JiBXSerializer;
import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.datasource.ParameterizedPreparedQuery;
import com.raldaro.wcf.data.datasource.PreparedQuery;
import com.raldaro.wcf.data.datasource.PreparedQueryContext;
import com.raldaro.wcf.data.query.CustomQuery;
import com.raldaro.wcf.services.CustomQueryService;
import com.raldaro.wcf.services.Registry;
import com.raldaro.wcf.services.query.CustomQueryContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.JiBXException;

/**
 * Manager for custom queries.
 */
public class CustomQueryManager {

    private static final CustomQueryService CUSTOM_QUERY_SERVICE =
        Registry.getInstance(CustomQueryService.class);

    private static final Log LOG = LogFactory.getLog(CustomQueryManager.class);

    /**
     * The query element is the root of each descriptor, so every successful load yields a
     * CustomQueryImpl.
     */
    private static final JiBXSerializer SERIALIZER = new JiBXSerializer(CustomQueryImpl.class);

    private static final String COMPONENT_ROOT = "META-INF/wcf-metadata/query/";
    private static final String DESCRIPTOR = "descriptor.xml";

    // Maps a query identifier to the custom query info.
    private static final Map<String, CustomQuery> QUERY_INFOS = new HashMap<String, CustomQuery>();

    private CustomQueryManager() {
    }

    // Creates a custom query for each descriptor file, keyed by the resource's namespace.
    public static void loadResource(@NotNull Resource resource, @NotNull ClassLoader classLoader) {

        // Only descriptor.xml files under the query metadata root are handled. Other resources are
        // ignored.
        if (resource.matches(COMPONENT_ROOT, DESCRIPTOR)) {
            String name = resource.getName();
            if (LOG.isDebugEnabled()) {
                LOG.debug("Loading custom query descriptor: " + name);
            }

            InputStream is = null;
            try {
                is = resource.getInputStream();
                // The namespace under the component root becomes the query id. Loading the same
                // namespace again replaces the earlier entry.
                String id = resource.getNamespace(COMPONENT_ROOT);
                CustomQueryImpl customQuery =
                        (CustomQueryImpl) SERIALIZER.load(name, is);
                customQuery.init(id, classLoader, resource.getI18nBaseName("META-INF/"));
                synchronized (CustomQueryManager.class) {
                    QUERY_INFOS.put(id, customQuery);
                }
            } catch (IOException e) {
                LOG.warn("Error loading custom query descriptor: " + name, e);
            } catch (JiBXException e) {
                LOG.warn("Error loading custom query descriptor: " + name, e);
            } finally {
                // Also runs when the stream was never opened, since is may still be null here.
                IOUtils.closeQuietly(is);
            }
        }
    }

    public static void unloadResource(@NotNull Resource resource) {
        if (resource.matches(COMPONENT_ROOT, DESCRIPTOR)) {
            synchronized (CustomQueryManager.class) {
                QUERY_INFOS.remove(resource.getNamespace(COMPONENT_ROOT));
            }
        }
    }

    /**
     * Get all queries for all components in this application.
     *
     * @return All registered queries.
     */
    public static synchronized Collection<CustomQuery> getQueries() {
        // Local descriptors come first, then any queries from the service. Duplicates are not
        // removed.
        List<CustomQuery> resultList = new ArrayList<CustomQuery>(QUERY_INFOS.values());
        if (CUSTOM_QUERY_SERVICE != null) {
            resultList.addAll(CUSTOM_QUERY_SERVICE.getQueries());
        }
        return resultList;
    }

    /**
     * Get a query for a specific component.
     *
     * @param key The identifier of the query.
     * @return The query. This may be null if the query is not found with the given key.
     */
    @Nullable
    public static synchronized CustomQuery getQuery(@NotNull String key) {
        CustomQuery customQuery = QUERY_INFOS.get(key);
        // A query loaded from a local descriptor takes precedence over one with the same key from
        // the service.
        if (customQuery == null && CUSTOM_QUERY_SERVICE != null) {
            customQuery = CUSTOM_QUERY_SERVICE.getQuery(key);
        }
        return customQuery;
    }

    /**
     * Get the actual implementation of a prepared query from the class name specified in the given
     * query info. The class must implement the PreparedQuery interface.
     *
     * @param componentContext The context of the component requesting the query.
     * @param query The query whose prepared query is reflectively created and returned.
     * @return An instance of the specified prepared query class.
     * @throws DataSourceException If there is an error getting the prepared query.
     */
    @NotNull
    public static PreparedQuery getPreparedQuery(@NotNull ComponentContext componentContext,
                                                 @NotNull CustomQuery query)
            throws DataSourceException {
        // Any query that is not a CustomQueryImpl can only have come from the service, since
        // getQuery and getQueries add such queries only when the service is present.
        if (query instanceof CustomQueryImpl) { // if this is not a registry custom query
            try {
                CustomQueryImpl queryImpl = (CustomQueryImpl) query;
                Class<? extends PreparedQuery> queryClass =
                        queryImpl.getQueryClass().asSubclass(PreparedQuery.class);
                // The class needs an accessible no-argument constructor.
                PreparedQuery pQuery = queryClass.newInstance();

                // Only parameterized queries get a context. Other prepared queries are returned as
                // they were constructed.
                if (pQuery instanceof ParameterizedPreparedQuery) {
                    Locale userLocale = componentContext.getUserLocale();
                    Locale locale = componentContext.getLocale();
                    Theme theme = componentContext.getTheme();
                    String themeName = theme.getName();
                    String themeSize = theme.getSize().name();
                    Calendar now = componentContext.getTimestamp();
                    // The bundle follows the component locale, not the user locale.
                    ResourceBundle resourceBundle = queryImpl.getResourceBundle(locale);
                    String user = componentContext.getUser();
                    String userModuleName = componentContext.getUserModuleName();
                    List<String> errors = componentContext.getErrors();
                    PreparedQueryContext pqContext = new PreparedQueryContext(
                            userLocale, locale, themeName, themeSize,
                            now, resourceBundle, user, userModuleName, errors, queryImpl);
                    ((ParameterizedPreparedQuery) pQuery).init(pqContext);
                }
                return pQuery;
            } catch (Exception e) {
                throw new DataSourceException("Error creating custom query: "
                        + query.getFullyQualifiedId(), e);
            }
        } else { // this is a 'registry' custom query
            return CUSTOM_QUERY_SERVICE.getPreparedQuery(query, new CustomQueryContextImpl(componentContext));
        }
    }

    /**
     * Each call reads straight from the wrapped component context, so nothing is copied when the
     * adapter is created.
     */
    private static class CustomQueryContextImpl implements CustomQueryContext {
        private final ComponentContext componentContext;

        public CustomQueryContextImpl(ComponentContext componentContext) {
            this.componentContext = componentContext;
        }

        @Override
        @NotNull
        public Locale getLocale() {
            return componentContext.getLocale();
        }

        @Override
        @NotNull
        public Locale getUserLocale() {
            return componentContext.getUserLocale();
        }

        @Override
        @NotNull
        public String getUser() {
            return componentContext.getUser();
        }

        @Override
        @NotNull
        public String getUserModuleName() {
            return componentContext.getUserModuleName();
        }

        @Override
        @NotNull
        public List<String> getErrors() {
            return componentContext.getErrors();
        }
    }
}

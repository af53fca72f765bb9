/*
 * Runs queries for a component context and caches both their results and the data source root
 * objects they start from. Callers go through the static getResults or getQueryTestingResults,
 * which fetch or create the one QueryManager stored on the context, check the argument count
 * against the declared parameters, and dispatch by query kind. Module queries resolve a root
 * object (one data source, every instance of a type, or a parameter value) and pass it to the data
 * source type or to an in-memory executor. Custom queries run as prepared queries with positional
 * arguments. Results are kept in the inherited results map, so repeated calls on the same context
 * reuse them.
 */
package com.raldaro.wcf.core.datasource.query;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.datasource.QueryInfoImpl;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.QueryEntity;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.Parameter;
import com.raldaro.wcf.data.datasource.DataSource;
import com.raldaro.wcf.data.datasource.DataSourceType;
import com.raldaro.wcf.data.datasource.PreparedQuery;
import com.raldaro.wcf.data.query.CustomQuery;
import com.raldaro.wcf.data.query.DataReference;
import com.raldaro.wcf.data.query.DataSourceRootReference;
import com.raldaro.wcf.data.query.ParameterReference;
import com.raldaro.wcf.data.query.Query;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.datasupport.datasource.DataSourceManager;
import com.raldaro.wcf.datasupport.datasource.InstanceHandler;
import com.raldaro.wcf.datasupport.query.QueryExecutor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class QueryManager extends BaseDataManager<Query> {
    private static final Log LOG = LogFactory.getLog(QueryManager.class);

    /**
     * Root DataObjects already fetched, keyed by "type:id". Because the manager lives on one
     * component context, each data source's root node is fetched at most once per context.
     */
    private final Map<String, DataObject> dsRoots = new HashMap<String, DataObject>();

    private QueryManager() {

    }

    /**
     * Lazily creates the per-context manager and stores it under CC_KEY, so later calls with the
     * same context share its result and root caches. An attribute of another type is logged and
     * then replaced.
     */
    @NotNull
    private static QueryManager getInstance(@NotNull ComponentContext componentContext) {
        QueryManager qm = null;

        // see if this componentContext has already been asked for a QueryManager
        final Object o = componentContext.getAttribute(CC_KEY);
        if (o instanceof QueryManager) {
            qm = (QueryManager) o;
        } else if (o != null) {
            LOG.warn("componentContext.getAttribute(" + CC_KEY + ") is of unexpected type " + o.getClass().getName()
                     + " rather than QueryManager");
        }

        if (qm == null) {
            // componentContext hasn't been asked before, so set up a new QueryManager
            qm = new QueryManager();
            componentContext.setAttribute(CC_KEY, qm);
        }

        return qm;
    }

    /**
     * Returns cached results when the query id, arguments and time range match an earlier call on
     * this context; otherwise checks the argument count, runs the query by its kind and caches
     * whatever comes back, including null.
     */
    @Nullable
    public static List<?> getResults(@NotNull ComponentContext componentContext, @NotNull Query query,
                                          @NotNull SpecificTimeRange timeRange, @NotNull List<?> arguments)
            throws DataSourceException {
        final QueryManager instance = getInstance(componentContext);
        final Map<CacheKey, Object> resultsMap = instance.resultsMap;

        final String fqId = query.getFullyQualifiedId();
        // A query without a fully qualified id gets no key, so its results are never cached and it
        // is re-run on every call.
        final CacheKey cacheKey = fqId != null ? new CacheKey(fqId, arguments, timeRange) : null;
        // containsKey rather than a null check on get, so a stored null result still counts as a
        // hit and the query is not run again.
        if (cacheKey != null && resultsMap.containsKey(cacheKey)) {
            return (List<?>) resultsMap.get(cacheKey);
        } else {
            // Not present so execute query and store in the cache
            final Collection<?> params = query.getParameters();
            // The private overloads pair arguments with parameters by position, so the counts must
            // match exactly before dispatch.
            if (params.size() != arguments.size()) {
                throw new DataSourceException("Number of declared parameters in query '" + query.getDisplayName(Locale.ROOT)
                                              + "(" + query.getFullyQualifiedId() + ")' was " + params.size()
                                              + ". However number of arguments passed into the query was: " + arguments.size());
            }

            // do query based on type
            final List<?> resultSet;
            if (query instanceof QueryEntity) {
                resultSet = instance.getResults(componentContext, (QueryEntity)query, timeRange, arguments, cacheKey, null);
            } else if (query instanceof CustomQuery) {
                resultSet =  instance.getResults(componentContext, (CustomQuery)query, arguments, timeRange, cacheKey);
            } else {
                throw new IllegalStateException("Unknown query type: " + query.getClass().getName());
            }

            if (cacheKey != null) {
                resultsMap.put(cacheKey, resultSet);
            }

            return resultSet;
        }
    }

    /**
     * Runs a module query uncached (null key) and passes traceInfo down to the query info, so each
     * test call executes afresh and can collect trace output.
     */
    public static List<?> getQueryTestingResults(@NotNull ComponentContext componentContext, @NotNull QueryEntity query,
                                          @NotNull SpecificTimeRange timeRange, @NotNull List<?> arguments,
                                          @NotNull List<String> traceInfo) throws DataSourceException {
        final QueryManager instance = getInstance(componentContext);

        final Collection<?> params = query.getParameters();
        if(params.size() != arguments.size()) throw new DataSourceException("Number of declared parameters in query '" + query.getDisplayName(Locale.ROOT)
                                                                            + "(" + query.getFullyQualifiedId() + ")' was " + params.size()
                                                                            + ". However number of arguments passed into the query was: " + arguments.size());

        return instance.getResults(componentContext, query, timeRange, arguments, null, traceInfo);
    }

    /**
     * Builds the name-to-value argument map, resolves the root object the query starts from, and
     * sends the query to the matching DataSourceType, or to a QueryExecutor when no type can be
     * found.
     */
    @Nullable
    private List<?> getResults(@NotNull ComponentContext componentContext, @NotNull QueryEntity query,
                               @NotNull SpecificTimeRange timeRange, @NotNull List<?> arguments, @Nullable CacheKey cacheKey,
                               @Nullable List<String> traceInfo) throws DataSourceException {
        Map<String, Object> args;
        // Arguments map onto parameters in declaration order; for parameters (host, port) and
        // arguments ["a", 80] the map becomes {host="a", port=80}. Callers have already checked
        // that the two sizes match.
        if (arguments.isEmpty()) {
            args = Collections.emptyMap();

        } else {
            args = new HashMap<String, Object>();
            int i = 0;
            for (final Parameter input : query.getParameters()) {
                args.put(input.getName(), arguments.get(i));
                i++;
            }
        }

        String dataSourceTypeName = null;
        DataReference rootSelection = query.getRootSelection();
        Object rootObject = null;
        if (rootSelection instanceof DataSourceRootReference) {
            DataSourceRootReference ref = (DataSourceRootReference) rootSelection;
            dataSourceTypeName = ref.getDataSourceTypeName();
            String dataSourceId = ref.getDataSourceId();
            // An id of "*" selects every instance of the data source type, giving a list of roots
            // instead of a single one.
            if ("*".equals(dataSourceId)) {
                rootObject = getAllRoots(dataSourceTypeName);
            } else {
                rootObject = getSingleRoot(componentContext, dataSourceTypeName, dataSourceId);
            }

        } else if (rootSelection instanceof ParameterReference) {
            ParameterReference ref = (ParameterReference) rootSelection;
            String parameterName = ref.getParameterName();
            // An undeclared parameter leaves rootObject null, so unless the query has aggregations
            // the null-root check below returns null.
            if (query.getParameter(parameterName) == null) {
                LOG.warn("The root in \"" + query.getQualifiedName() + "\" is a reference to the parameter \""
                         + parameterName + "\" which is not declared");
            } else {
                rootObject = args.get(parameterName);
                if (rootObject != null) {
                    // The type comes from the value itself, either a DataObject or the first
                    // element of a list; any other value leaves it null and selects the executor
                    // path.
                    dataSourceTypeName = getDataSourceType(rootObject);
                }
            }
        } else {
            throw new DataSourceException("Unknown root selection: " + rootSelection);
        }

        logArguments(componentContext.getLocale(), query, arguments, cacheKey);

        // With no root, or an empty root list, only a query with aggregations is worth running;
        // any other query yields null.
        if ((rootObject == null || (rootObject instanceof List && ((List<?>) rootObject).isEmpty())) && query.getAggregations().isEmpty()) {
            return null;
        }

        List<?> resultSet;
        // No data source type is known, which happens only for parameter roots that are not
        // DataObjects or a list starting with one.
        if (dataSourceTypeName == null) {
            QueryExecutor qe = new QueryExecutor(null, new QueryInfoImpl(query, timeRange, rootObject, args, traceInfo));
            resultSet = qe.execute();

        } else {
            DataSourceType dataSourceType = DataSourceManager.getType(dataSourceTypeName);
            if (dataSourceType == null) {
                throw new DataSourceException("No DataSourceType found for type: " + dataSourceTypeName);
            }
            resultSet = dataSourceType.executeQuery(new QueryInfoImpl(query, timeRange, rootObject, args, traceInfo));
        }
        return resultSet;
    }

    /**
     * Collects the root of each instance of the type. An instance that is null or whose root fails
     * is skipped, the failure only logged, so the list can be shorter than the id set, and even
     * empty.
     */
    @Nullable
    private Object getAllRoots(@NotNull String dataSourceTypeName) throws DataSourceException {
        final InstanceHandler instanceHandler = DataSourceManager.getInstanceHandler(dataSourceTypeName);
        if (instanceHandler == null) {
            throw new DataSourceException("No InstanceHandler found for type " + dataSourceTypeName);
        }

        final Collection<String> ids = instanceHandler.getInstanceIds();
        if (ids.isEmpty()) {
            throw new DataSourceException("No DataSource instances found for type " + dataSourceTypeName);
        }

        final List<Object> roots = new ArrayList<Object>(ids.size());

        for (String id : ids) {
            final DataSource instance = instanceHandler.getInstance(id);
            if (instance != null) {
                try {
                    roots.add(getDataSourceRoot(instance));
                } catch (DataSourceException e) {
                    LOG.error("error getting root DataObject for datasource: " + id, e);
                }
            }
        }

        return roots;
    }

    /**
     * Resolves one data source root. A null id falls back to the default id for the type from the
     * user's settings, or from the site settings when getUserSettings throws
     * IllegalStateException.
     */
    @Nullable
    private Object getSingleRoot(@NotNull ComponentContext componentContext, @NotNull String dataSourceTypeName,
                                 @Nullable String dataSourceId) throws DataSourceException {
        Object rootObject;
        if (dataSourceId == null) {
            CustomSettings settings;
            try {
                settings = CustomSettings.getUserSettings(componentContext.getUserModuleName());
            } catch (IllegalStateException e) {
                settings = CustomSettings.getSiteSettings();
            }
            dataSourceId = settings.getDefaultDataSourceId(dataSourceTypeName);
        }
        final InstanceHandler instanceHandler = DataSourceManager.getInstanceHandler(dataSourceTypeName);
        if (instanceHandler == null) {
            throw new DataSourceException("No InstanceHandler found for type " + dataSourceTypeName);
        }
        final DataSource dataSource;
        // Reached when neither the caller nor the settings supply an id.
        if (dataSourceId == null) {
            throw new DataSourceException("No datasource found for type: " + dataSourceTypeName + " and id: " + dataSourceId);
        }
        dataSource = instanceHandler.getInstance(dataSourceId);
        if (dataSource == null) {
            throw new DataSourceException("No datasource found for type: " + dataSourceTypeName + " and id: " + dataSourceId);
        } else {
            rootObject = getDataSourceRoot(dataSource);
        }
        return rootObject;
    }

    /**
     * Reads the data source type from a DataObject, or from the first element of a list; for [a,
     * b] only a is inspected. Anything else, including an empty list, gives null.
     */
    @Nullable
    private static String getDataSourceType(@Nullable Object object) {
        String dataSourceTypeName = null;
        if (object instanceof DataObject) {
            dataSourceTypeName = ((DataObject) object).getDataSourceType();

        } else if (object instanceof List<?>) {
            List<?> list = (List<?>) object;
            if (!list.isEmpty()) {
                Object first = list.get(0);
                if (first instanceof DataObject) {
                    dataSourceTypeName = ((DataObject) first).getDataSourceType();
                }
            }
        }
        return dataSourceTypeName;
    }

    /**
     * Cache key joins type and id, e.g. type "db" and id "7" give "db:7"; a missing entry triggers
     * getRootNode and is then stored.
     */
    @NotNull
    private DataObject getDataSourceRoot(@NotNull DataSource dataSource) throws DataSourceException {
        final String key = dataSource.getDataSourceType() + ':' + dataSource.getId();
        DataObject root = dsRoots.get(key);
        if (root == null) {
            root = dataSource.getRootNode();
            dsRoots.put(key, root);
        }
        return root;
    }

    @Override
    protected String getObjectTypeName() {
        return "query";
    }

    @Override
    protected String getFullyQualifiedName(@NotNull Query query, Locale locale) {
        return query.getFullyQualifiedName(locale);
    }

    @Override
    protected Collection<? extends Parameter> getParameters(@NotNull Query query) {
        return query.getParameters();
    }

    /**
     * Ids with the "customQuery:" prefix are looked up without it, so "customQuery:abc" asks
     * CustomQueryManager for "abc"; other ids go to the module manager. Both not-found paths
     * become QueryNotFoundException.
     */
    @NotNull
    public static Query getQuery(@NotNull String queryId) throws QueryNotFoundException {
        Query query;
        if (queryId.startsWith("customQuery:")) {
            query = CustomQueryManager.getQuery(queryId.substring("customQuery:".length()));
            if (query == null) {
                throw new QueryNotFoundException("Custom Query: " + queryId + " not found");
            }
        } else {
            try {
                query = ModuleManager.getQuery(queryId);
            } catch (DefinitionNotFoundException e) {
                throw new QueryNotFoundException("Query: " + queryId + " not resolved", e);
            }
        }
        return query;
    }

    /**
     * Falls back to the localized "queryNotFound" message, given the id, instead of failing when
     * the query cannot be resolved.
     */
    @NotNull
    public static String getQueryDisplayName(@NotNull String fqId, @NotNull Locale locale) {
        try {
            Query queryEntity = getQuery(fqId);
            return queryEntity.getDisplayName(locale);
        } catch (QueryNotFoundException e) {
            return Constants.I18N.getString(locale, "queryNotFound", fqId);
        }
    }

    /**
     * Custom queries take their arguments as a positional list on the prepared query rather than
     * as a name map, and the time range is set before execution.
     */
    @Nullable
    private List<?> getResults(@NotNull ComponentContext componentContext, @NotNull CustomQuery query,
                               @NotNull List<?> arguments, @NotNull SpecificTimeRange timeRange,
                               @Nullable CacheKey cacheKey) throws DataSourceException {
        logArguments(componentContext.getLocale(), query, arguments, cacheKey);
        PreparedQuery pQuery = CustomQueryManager.getPreparedQuery(componentContext, query);
        pQuery.setParameters(arguments);
        pQuery.setTimeRange(timeRange);
        return pQuery.execute();
    }

    /**
     * Attribute name under which the per-context manager is stored on the ComponentContext.
     */
    private static final String CC_KEY = "QueryManager";
}

/*
 * Holds a module's query definition and reads and writes it as XML through JiBX. The state is
 * parameters, a top-N limit, sort keys, aggregations, a where-condition, two role sets and the
 * root-query, hide-root and ignore-references flags. Setters, loadProperties and the unmarshal
 * methods fill this state; getters, get() and the marshal methods read it, and getResultsType
 * turns it into the result type. The marshal and unmarshal body methods must handle child elements
 * in the same order: relevant-role, allowed-role, parameters, top, order-by, aggregations, where.
 * Usage lookups find runtime values and derived queries that point at this query's fully qualified
 * id, and can repoint derived queries to a replacement.
 */
package com.raldaro.wcf.core.module.query;

import com.raldaro.wcf.core.conditions.AggregationImpl;
import com.raldaro.wcf.core.conditions.Parameterizable;
import com.raldaro.wcf.core.module.Definition;
import com.raldaro.wcf.core.module.DefinitionUsage;
import com.raldaro.wcf.core.module.DerivedQueryEntity;
import com.raldaro.wcf.core.module.Entity;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.QueryEntity;
import com.raldaro.wcf.core.module.QueryParameter;
import com.raldaro.wcf.core.module.SearchCriteria;
import com.raldaro.wcf.core.module.SearchResult;
import com.raldaro.wcf.core.module.TypedInput;
import com.raldaro.wcf.core.module.base.BaseEntity;
import com.raldaro.wcf.core.module.base.BaseUnitTestableEntity;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.util.RuntimeValueQueryFinder;
import com.raldaro.wcf.core.module.util.DefinitionUsageImpl;
import com.raldaro.wcf.core.module.util.ModuleUtils;
import com.raldaro.wcf.core.util.collections.JiBX_componentMungeAdapter;
import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.query.Aggregation;
import com.raldaro.wcf.data.query.AggregationType;
import com.raldaro.wcf.data.query.Condition;
import com.raldaro.wcf.data.query.OrderByKey;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.services.usage.Usage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.IAbstractMarshaller;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.Utility;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * Abstract base for query entities. JiBX_module_newinstance_6_0 refuses to create one, so
 * unmarshalling needs an instance that already exists. Every Local variant below reads the same
 * field as its plain counterpart.
 */
public abstract class QueryEntityImpl extends BaseUnitTestableEntity implements QueryEntity
{
    //~ Static fields/initializers ---------------------------------------------

    private static final Log LOG = LogFactory.getLog(QueryEntityImpl.class);

    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|";

    //~ Instance fields --------------------------------------------------------

    protected int topN;
    /**
     * Written as the exclude attribute of the top element, and only when true.
     */
    protected boolean isTopNExcluded;
    /**
     * When non-null, the limit comes at run time from the parameter of this name and topN is kept
     * at 0; setTopNString keeps the two fields consistent.
     */
    protected String topNParameterName;

    /**
     * Keyed by parameter name in insertion order. That order decides which parameter
     * getFirstParameter and getPrimaryParameter return.
     */
    protected Map<String, QueryParameter> parametersMap = new LinkedHashMap<String, QueryParameter>();
    /**
     * Sort keys in order. Unmarshalling an order-by element replaces this list with the one the
     * adapter returns.
     */
    private List<OrderByKey> keyList = new ArrayList<OrderByKey>();
    protected Condition condition;
    protected List<Aggregation> aggregations = new ArrayList<Aggregation>();
    /**
     * A root query with exactly one parameter exposes it as the primary parameter.
     */
    private boolean rootQuery;
    private boolean hideRoot;
    private boolean ignoreReferences;
    /**
     * Insertion-ordered sets drop repeated role names. Because they are final, the setters clear
     * and refill them instead of replacing them.
     */
    private final Set<String> relevantRoles = new LinkedHashSet<String>();
    private final Set<String> allowedRoles = new LinkedHashSet<String>();

    //~ Constructors -----------------------------------------------------------

    protected QueryEntityImpl(
        @NotNull Type type,
        boolean setUuid)
    {
        // Registers the entity as a query item of the given type; whether a UUID is assigned is
        // passed on to the base class.
        super(ModuleItemType.query, type, setUuid);
    }

    protected QueryEntityImpl(
        @NotNull Type type,
        String id)
    {
        super(ModuleItemType.query, type, id, true);
    }

    //~ Methods ----------------------------------------------------------------

    public boolean ignoreReferences()
    {
        return ignoreReferences;
    }

    public void setIgnoreReferences(boolean ignoreReferences)
    {
        this.ignoreReferences = ignoreReferences;
    }

    public void setRootQuery(boolean rootQuery)
    {
        this.rootQuery = rootQuery;
    }

    public boolean isRootQuery()
    {
        return rootQuery;
    }

    public boolean isRootQueryWithoutPrimaryInput()
    {
        // Both root checks rest on getPrimaryParameter, so a root query with zero or several
        // parameters counts as having no primary input.
        return rootQuery && (getPrimaryParameter() == null);
    }

    public boolean isRootQueryWithPrimaryInput()
    {
        return rootQuery && (getPrimaryParameter() != null);
    }

    public boolean isHideRoot()
    {
        return hideRoot;
    }

    public void setHideRoot(boolean hideRoot)
    {
        this.hideRoot = hideRoot;
    }

    @NotNull public Set<String> getRelevantRoles()
    {
        // Returns the live set rather than a copy, so a caller's changes alter this query and are
        // marshalled with it.
        return relevantRoles;
    }

    public void setRelevantRoles(@Nullable Collection<String> relevantRoles)
    {
        // Clearing first makes the call a full replacement; a null argument leaves the set empty.
        this.relevantRoles.clear();
        if (relevantRoles != null)
        {
            this.relevantRoles.addAll(relevantRoles);
        }
    }

    /**
     * Called only while unmarshalling relevant-role elements.
     */
    private void addRelevantRole(String roleName)
    {
        relevantRoles.add(roleName);
    }

    /**
     * Used by the marshaller to write the roles in set order.
     */
    private Iterator<String> relevantRoleIterator()
    {
        return relevantRoles.iterator();
    }

    @NotNull public Set<String> getAllowedRoles()
    {
        return allowedRoles;
    }

    public void setAllowedRoles(@Nullable Collection<String> allowedRoles)
    {
        this.allowedRoles.clear();
        if (allowedRoles != null)
        {
            this.allowedRoles.addAll(allowedRoles);
        }
    }

    private void addAllowedRole(String roleName)
    {
        allowedRoles.add(roleName);
    }

    private Iterator<String> allowedRoleIterator()
    {
        return allowedRoles.iterator();
    }

    @Nullable public String getDescription(@NotNull Locale locale)
    {
        // The description is the context help for the given locale.
        return getContextHelp(locale);
    }

    @Nullable public Condition getCondition()
    {
        return condition;
    }

    public Condition getLocalCondition()
    {
        return condition;
    }

    public void setCondition(Condition condition)
    {
        this.condition = condition;
    }

    public List<OrderByKey> getKeyList()
    {
        return keyList;
    }

    protected boolean testLocalWhere()
    {
        // Controls whether a where element is marshalled: only a non-null condition is written.
        return (condition != null);
    }

    // ### Top N
    public int getTopN(@NotNull Map<String, ?> params)
    {
        // A parameter name overrides the fixed value. A Number value yields its int value, so 25L
        // gives 25. Any other value goes through String.valueOf and a base-10 parse, so "40" gives
        // 40.
        if (null != topNParameterName)
        {
            Object value = params.get(topNParameterName);
            if (value instanceof Number)
            {
                return ((Number) value).intValue();
            }
            else
            {
                try
                {
                    return Integer.parseInt(String.valueOf(value), 10);
                }
                catch (NumberFormatException ignored)
                {
                    // A value that does not parse is logged with the query id and falls through,
                    // so the caller gets -1 instead of an exception.
                    LOG.error(
                        "Value "
                            + value
                            + " passed as a parameter for the topN value for "
                            + "the query "
                            + fullyQualifiedId
                            + ", it is not numeric.");
                }
            }

            return -1;
        }

        // With no parameter name the fixed value is used, which is 0 when never set.
        return topN;
    }

    public boolean isTopNExcluded()
    {
        return isTopNExcluded;
    }

    public boolean isLocalTopNExcluded()
    {
        return isTopNExcluded;
    }

    public String getTopNString()
    {
        return getTopNStringBase();
    }

    public String getLocalTopNString()
    {
        return getTopNStringBase();
    }

    private String getTopNStringBase()
    {
        // A parameter-bound limit renders as the name in braces, so "rows" gives "{rows}";
        // otherwise the number renders, so 10 gives "10". setTopNString reads both forms back.
        if (null != topNParameterName)
        {
            return '{' + topNParameterName + '}';
        }
        return String.valueOf(topN);
    }

    public boolean isTopNSet()
    {
        // True when bound to a parameter or when the fixed value is non-zero. A fixed topN of 0
        // therefore counts as unset and is not marshalled.
        return (null != topNParameterName) || (topN != 0);
    }

    public boolean isLocalTopNSet()
    {
        return (null != topNParameterName) || (topN != 0);
    }

    public void setTopNString(@NotNull String topNString)
        throws NumberFormatException
    {
        // A leading brace selects the parameter form: "{rows}" drops the first and last characters
        // to give "rows" and zeroes topN. "10" parses to 10 and clears the name. A non-numeric
        // plain string throws NumberFormatException, which unmarshalling wraps in a JiBXException.
        if (topNString.charAt(0) != '{')
        {
            topN = Integer.parseInt(topNString);
            topNParameterName = null;
        }
        else
        {
            topNParameterName =
                topNString.substring(1, topNString.length() - 1);
            topN = 0;
        }
    }

    public void setTopNExcluded(boolean excluded)
    {
        this.isTopNExcluded = excluded;
    }

    /**
     * Assigns all three fields as given, so the caller decides whether the limit is fixed or
     * parameter-bound.
     */
    public void setTopN(
        int topN,
        boolean excluded,
        String topNParameterName)
    {
        this.topN = topN;
        this.isTopNExcluded = excluded;
        this.topNParameterName = topNParameterName;
    }

    public int sizeParameters()
    {
        return parametersMap.size();
    }

    public int sizeLocalParameters()
    {
        return parametersMap.size();
    }

    @Nullable public QueryParameter getParameter(@NotNull String name)
    {
        return parametersMap.get(name);
    }

    /**
     * Returns this query's primary parameter, which is the parameter that is bound to this query
     * entity.  Some queries don't have a primary parameter and primary parameter can only be
     * associated with root queries.  So the return value will be null for all non-root queries.
     * Also, only root queries with a single parameter may have a primary parameter, so we
     * return null if there is more than one parameter.
     *
     * @return the query's associated parameter.  Will be null if this is not a root query or has
     * more than one parameter.
     */
    @Nullable public QueryParameter getPrimaryParameter()
    {
        if (rootQuery && (parametersMap.size() == 1))
        {
            return parametersMap.values().iterator().next();
        }
        else
        {
            return null;
        }
    }

    @NotNull public Set<String> getReferencedParameterNames()
    {
        // Gathers names from two sources: the top-N parameter, and the names the condition reports
        // when it implements Parameterizable. The HashSet merges duplicates and keeps no order.
        Set<String> names = new HashSet<String>();
        if (topNParameterName != null)
        {
            names.add(topNParameterName);
        }

        if (condition instanceof Parameterizable)
        {
            names.addAll(((Parameterizable) condition).getReferencedParameterNames());
        }

        return names;
    }

    public boolean hasParameters()
    {
        return !parametersMap.isEmpty();
    }

    public boolean hasLocalParameters()
    {
        return !parametersMap.isEmpty();
    }

    @NotNull
    public Collection<QueryParameter> getParameters()
    {
        // A read-only view over the live values: later additions show through, but callers cannot
        // add or remove through it.
        return Collections.unmodifiableCollection(parametersMap.values());
    }

    public Collection<QueryParameter> getLocalParameters()
    {
        return Collections.unmodifiableCollection(parametersMap.values());
    }

    public void addParameter(@NotNull QueryParameter parameter)
    {
        // Keyed by getName(). A later parameter with the same name replaces the earlier one but
        // keeps the earlier one's position in the LinkedHashMap.
        parametersMap.put(parameter.getName(), parameter);
    }

    @NotNull public Map<String, QueryParameter> getParametersMap()
    {
        // Unlike getParameters, this exposes the mutable map itself.
        return parametersMap;
    }

    public void addParameters(@NotNull Map<String, QueryParameter> parameters)
    {
        // Clears before copying, so this replaces the parameters rather than merging them, and the
        // same map object is reused.
        parametersMap.clear();
        parametersMap.putAll(parameters);
    }

    /**
     * Object overload called by unmarshalling; the cast fails with ClassCastException for anything
     * that is not a QueryParameter.
     */
    private void addParameter(Object parameter)
    {
        addParameter((QueryParameter) parameter);
    }

    public void removeAllParameters()
    {
        // Assigns a fresh map instead of clearing, so a map obtained earlier from getParametersMap
        // keeps its entries.
        parametersMap = new LinkedHashMap<String, QueryParameter>();
    }

    private Iterator<QueryParameter> iterateLocalParameters()
    {
        return parametersMap.values().iterator();
    }

    /**
     * Returns the first parameter in insertion order whatever rootQuery or the parameter count is,
     * unlike getPrimaryParameter; returns null when there are none.
     */
    public TypedInput getFirstParameter()
    {
        if (!parametersMap.isEmpty())
        {
            return parametersMap.values().iterator().next();
        }
        return null;
    }

    @NotNull public List<OrderByKey> getSortKeys()
    {
        // Both sort-key getters return the live list, so edits through them change what is
        // marshalled.
        return keyList;
    }

    @NotNull public List<OrderByKey> getLocalSortKeys()
    {
        return keyList;
    }

    public boolean hasOrderBy()
    {
        return !keyList.isEmpty();
    }

    public boolean hasLocalOrderBy()
    {
        return !keyList.isEmpty();
    }

    public void addKey(OrderByKey key)
    {
        // Keys are appended in order and duplicates are kept.
        keyList.add(key);
    }

    public boolean removeKey(OrderByKey key)
    {
        // Removes the first key equal to the argument and reports whether one was found.
        return keyList.remove(key);
    }

    public void removeAllKeys()
    {
        keyList.clear();
    }

    public boolean hasAggregations()
    {
        return !aggregations.isEmpty();
    }

    public boolean hasLocalAggregations()
    {
        return !aggregations.isEmpty();
    }

    @NotNull public Collection<Aggregation> getAggregations()
    {
        return aggregations;
    }

    public Collection<Aggregation> getLocalAggregations()
    {
        return aggregations;
    }

    /**
     * Takes Object for the unmarshaller and casts, so a non-Aggregation raises ClassCastException.
     */
    public void addAggregation(Object object)
    {
        aggregations.add((Aggregation) object);
    }

    public void removeAllAggregations()
    {
        // Assigns a fresh list, so a collection obtained earlier from getAggregations keeps its
        // entries.
        aggregations = new ArrayList<Aggregation>();
    }

    private Iterator<Aggregation> iterateLocalAggregations()
    {
        return aggregations.iterator();
    }

    @NotNull public Type getResultsType()throws DataSourceException
    {
        // Any count aggregation makes the result the count type, and the selection type is then
        // not consulted. Otherwise the selection type name is split at its first colon: "abc:Item"
        // gives namespace "abc" and type "Item".
        Type returnType = null;
        for (Aggregation ag : getAggregations())
        {
            if (AggregationType.count.equals(ag.getAggregationType()))
            {
                returnType = TypeRegistry.WCF_COUNT;
            }
        }

        if (returnType == null)
        {
            String selectionTypeName = getSelectionTypeName();
            int index = selectionTypeName.indexOf(':');
            // A name without a colon cannot be looked up, so it fails with the query id in the
            // message.
            if (index == -1)
            {
                throw new DataSourceException("Unqualified selection type. queryId=" + getFullyQualifiedId()
                    + " selectionType=" + selectionTypeName);
            }

            String namespace = selectionTypeName.substring(0, index);
            String typeName = selectionTypeName.substring(index + 1);

            returnType = TypeRegistry.getType(namespace, typeName);

            // An unregistered namespace and type pair also fails rather than returning null.
            if (returnType == null)
            {
                throw new DataSourceException("Selection type not found: " + typeName);
            }
        }
        return returnType;
    }

    @NotNull public String getQualifiedName()
    {
        // Always uses the English full name, prefixed with "Query ".
        return "Query " + getFullyQualifiedName(Locale.ENGLISH);
    }

    @Override
    public void loadProperties(Definition definition)
    {
        // Copies every query field from another definition after the base properties; the source
        // must be a QueryEntityImpl or the cast throws.
        super.loadProperties(definition);

        QueryEntityImpl query = (QueryEntityImpl) definition;

        rootQuery = query.rootQuery;
        hideRoot = query.hideRoot;
        ignoreReferences = query.ignoreReferences;
        relevantRoles.clear();
        relevantRoles.addAll(query.relevantRoles);
        allowedRoles.clear();
        allowedRoles.addAll(query.allowedRoles);
        topN = query.topN;
        isTopNExcluded = query.isTopNExcluded;
        topNParameterName = query.topNParameterName;
        // The parameter map, condition and aggregation list are taken by reference and shared with
        // the source afterwards. Roles and sort keys are copied into this object's own
        // collections.
        parametersMap = query.parametersMap;
        keyList.clear();
        keyList.addAll(query.keyList);
        condition = query.condition;
        aggregations = query.aggregations;

        // Only a source that carries an originating UUID triggers the module's
        // queryOriginatingUuidCleared call with that UUID.
        UUID uuid = query.getOriginatingUuid();
        if (uuid != null)
        {
            module.queryOriginatingUuidCleared(uuid);
        }
    }

    public void matches(
        @NotNull SearchCriteria criteria,
        List<SearchResult> results,
        @NotNull Locale locale)
    {
        // Matching is left to the criteria, which receives this query and the results list to add
        // to.
        criteria.matchesQuery(this, results, locale);
    }

    @Override
    protected Object get(
        @NotNull Property property,
        @Nullable Locale locale,
        SpecificTimeRange timeRange)
    {
        // Properties backed by this query's own state are answered here and any other name goes to
        // the base class. A selectionType that cannot be resolved is logged and yields null rather
        // than propagating.
        String propertyName = property.getName();
        if ("rootQuery".equals(propertyName))
        {
            return rootQuery;
        }
        if ("hideRoot".equals(propertyName))
        {
            return hideRoot;
        }
        if ("maxDepth".equals(propertyName))
        {
            return getMaxDepth();
        }
        if ("primaryParameter".equals(propertyName))
        {
            return getPrimaryParameter();
        }
        if ("relevantRoles".equals(propertyName))
        {
            // Role names are turned into data objects by ModuleUtils for this entity and property.
            return ModuleUtils.getRoleDataObjects(relevantRoles, this, property);
        }
        if ("allowedRoles".equals(propertyName))
        {
            return ModuleUtils.getRoleDataObjects(allowedRoles, this, property);
        }
        if ("selectionType".equals(propertyName))
        {
            try
            {
                return getSelectionType();
            }
            catch (DataSourceException e)
            {
                LOG.error("failed to resolve selection type: " + getSelectionTypeName());
                return null;
            }
        }
        return super.get(property, locale, timeRange);
    }

    @Override
    protected boolean getUsagesFromRV(
        RuntimeValue rv,
        @Nullable Entity replacementEntity,
        DefinitionUsage<? extends Definition> usageInfo,
        Set<Usage> usageInfos)
    {
        // The visitor is built from this query's id and the replacement cast to QueryEntity, then
        // walked over the runtime value. A reported find is recorded as a runtime-value usage and
        // returns true.
        RuntimeValueQueryFinder visitor = new RuntimeValueQueryFinder(fullyQualifiedId, (QueryEntity) replacementEntity);
        rv.accept(visitor);
        if (visitor.isFound())
        {
            usageInfo.setValueType(DefinitionUsage.ValueUsageType.runtimevalue);
            usageInfos.add(DefinitionUsageImpl.getUsageInfo(usageInfo));
            return true;
        }
        return false;
    }

    @Override
    protected void findInQueries(
        Module aModule,
        Entity replacementEntity,
        Set<Usage> usageInfos)
    {
        // Only derived queries whose base query id equals this query's id count. Each one is
        // recorded as a baseQuery usage and, when a replacement is given, rebased onto the
        // replacement's id.
        for (QueryEntity query : aModule.getQueries())
        {
            if (query instanceof DerivedQueryEntity)
            {
                DerivedQueryEntity derivedQuery = (DerivedQueryEntity) query;
                String baseQueryId = derivedQuery.getBaseQueryId();
                if (fullyQualifiedId.equals(baseQueryId))
                {
                    //Existing derived query rebased
                    DefinitionUsage<?> usageInfo =
                        new DefinitionUsageImpl<DerivedQueryEntity>(
                            derivedQuery, DefinitionUsage.EntityUsageType.derivedquery);
                    usageInfo.setValueType(DefinitionUsage.ValueUsageType.baseQuery);
                    usageInfos.add(DefinitionUsageImpl.getUsageInfo(usageInfo));
                    if (replacementEntity == null)
                    {
                        //No replacement given: only report the first usage
                        return;
                    }
                    derivedQuery.setBaseQueryId(replacementEntity.getFullyQualifiedId());
                }
            }
        }
    }

    //~ JiBX binding -----------------------------------------------------------

    public static QueryEntityImpl JiBX_module_unmarshalAttr_6_0(
        QueryEntityImpl entity,
        UnmarshallingContext ctx)
        throws JiBXException
    {
        // Base attributes are read first, then the three flags. Each flag defaults to false when
        // its attribute is missing, which matches the marshaller writing them only when true.
        ctx.pushTrackedObject(entity);
        BaseEntity.JiBX_module_unmarshalAttr_4_0(entity, ctx);
        entity.rootQuery = ctx.attributeBoolean(null, "root-query", false);
        entity.hideRoot = ctx.attributeBoolean(null, "hide-root", false);
        entity.ignoreReferences = ctx.attributeBoolean(null, "ignore-references", false);
        ctx.popObject();
        return entity;
    }

    public static QueryEntityImpl JiBX_module_unmarshal_6_0(
        QueryEntityImpl entity,
        UnmarshallingContext ctx)
        throws JiBXException
    {
        try
        {
            ctx.pushObject(entity);
            BaseEntity.JiBX_module_unmarshal_4_0(entity, ctx);
            // Each step checks only the current position, so child elements must appear in the
            // order the marshaller writes them.
            while (ctx.isAt(null, "relevant-role"))
            {
                // Each role element is read for its name attribute and skipped to its end tag,
                // because it has no content.
                ctx.parseToStartTag(null, "relevant-role");
                String roleName = ctx.attributeText(null, "name");
                ctx.parsePastStartTag(null, "relevant-role");
                ctx.parsePastCurrentEndTag(null, "relevant-role");
                entity.addRelevantRole(roleName);
            }
            while (ctx.isAt(null, "allowed-role"))
            {
                ctx.parseToStartTag(null, "allowed-role");
                String roleName = ctx.attributeText(null, "name");
                ctx.parsePastStartTag(null, "allowed-role");
                ctx.parsePastCurrentEndTag(null, "allowed-role");
                entity.addAllowedRole(roleName);
            }
            if (ctx.isAt(null, "parameters"))
            {
                ctx.parsePastStartTag(null, "parameters");
                while (ctx.isAt(null, "parameter"))
                {
                    ctx.parseToStartTag(null, "parameter");
                    // A parameter is built from its attributes alone; the element body is skipped.
                    QueryParameterImpl parameter = QueryParameterImpl.JiBX_customquery_unmarshalAttr_3_0(
                        QueryParameterImpl.JiBX_customquery_newinstance_3_0(null, ctx), ctx);
                    ctx.parsePastStartTag(null, "parameter");
                    ctx.parsePastCurrentEndTag(null, "parameter");
                    // Goes through the Object overload and addParameter, so a repeated name
                    // replaces the earlier parameter.
                    entity.addParameter((Object) parameter);
                }
                ctx.parsePastCurrentEndTag(null, "parameters");
            }
            if (ctx.isAt(null, "top"))
            {
                ctx.parseToStartTag(null, "top");
                // The value is parsed by setTopNString, so both "{name}" and plain numbers are
                // accepted; a bad number throws NumberFormatException, caught below.
                entity.setTopNString(ctx.attributeText(null, "value"));
                entity.isTopNExcluded = ctx.attributeBoolean(null, "exclude", false);
                ctx.parsePastStartTag(null, "top");
                ctx.parsePastCurrentEndTag(null, "top");
            }
            if (ctx.isAt(null, "order-by"))
            {
                ctx.parsePastStartTag(null, "order-by");
                // The current keyList is handed to the adapter's newinstance step, and whatever
                // the adapter's unmarshal returns becomes the field.
                entity.keyList = JiBX_componentMungeAdapter.JiBX_configTypes_unmarshal_1_0(
                    JiBX_componentMungeAdapter.JiBX_configTypes_newinstance_1_0((ArrayList) entity.keyList, ctx), ctx);
                ctx.parsePastCurrentEndTag(null, "order-by");
            }
            // Aggregations have no wrapper element; they are read one by one while the registered
            // AggregationImpl unmarshaller recognises the current element.
            while (ctx.getUnmarshaller("com.raldaro.wcf.core.conditions.AggregationImpl").isPresent(ctx))
            {
                entity.addAggregation(
                    ctx.getUnmarshaller("com.raldaro.wcf.core.conditions.AggregationImpl").unmarshal(null, ctx));
            }
            if (ctx.isAt(null, "where"))
            {
                ctx.parsePastStartTag(null, "where");
                // The existing condition is passed to the Condition unmarshaller, and its result
                // replaces the field.
                Condition condition = entity.condition;
                entity.condition = (Condition) ctx
                    .getUnmarshaller("com.raldaro.wcf.data.query.Condition").unmarshal(condition, ctx);
                ctx.parsePastCurrentEndTag(null, "where");
            }
            ctx.popObject();
            return entity;
        }
        catch (NumberFormatException e)
        {
            // Wraps a number-format failure, chiefly from the top value, in a JiBXException
            // carrying the parse position.
            throw new JiBXException(new StringBuffer("Error while unmarshalling ").append(ctx.buildPositionString())
                .toString(), e);
        }
    }

    public static void JiBX_module_marshalAttr_6_0(
        QueryEntityImpl entity,
        MarshallingContext ctx)
        throws JiBXException
    {
        // Writes the flag attributes after the base ones, each only when true; readers treat a
        // missing attribute as false.
        ctx.pushObject(entity);
        MarshallingContext context = ctx;
        BaseEntity.JiBX_module_marshalAttr_4_0(entity, ctx);
        boolean rootQuery = entity.rootQuery;
        if (rootQuery)
        {
            context = context.attribute(0, "root-query", Utility.serializeBoolean(rootQuery));
        }
        boolean hideRoot = entity.hideRoot;
        if (hideRoot)
        {
            context = context.attribute(0, "hide-root", Utility.serializeBoolean(hideRoot));
        }
        boolean ignoreReferences = entity.ignoreReferences;
        if (ignoreReferences)
        {
            context.attribute(0, "ignore-references", Utility.serializeBoolean(ignoreReferences));
        }
        ctx.popObject();
    }

    public static void JiBX_module_marshal_6_0(
        QueryEntityImpl entity,
        MarshallingContext ctx)
        throws JiBXException
    {
        ctx.pushObject(entity);
        MarshallingContext context = ctx;
        BaseEntity.JiBX_module_marshal_4_0(entity, ctx);
        // Roles are written in set order as empty elements holding only a name attribute; relevant
        // roles always come before allowed roles.
        Iterator<String> relevantRoles = entity.relevantRoleIterator();
        while (relevantRoles.hasNext())
        {
            String roleName = relevantRoles.next();
            ctx.startTagAttributes(0, "relevant-role");
            context = context.attribute(0, "name", roleName);
            ctx.closeStartEmpty();
        }
        Iterator<String> allowedRoles = entity.allowedRoleIterator();
        while (allowedRoles.hasNext())
        {
            String roleName = allowedRoles.next();
            ctx.startTagAttributes(0, "allowed-role");
            context = context.attribute(0, "name", roleName);
            ctx.closeStartEmpty();
        }
        // The parameters wrapper appears only when there is at least one parameter, matching the
        // optional check on reading.
        if (entity.hasLocalParameters())
        {
            MarshallingContext element = ctx.startTag(0, "parameters");
            Iterator<QueryParameter> parameters = entity.iterateLocalParameters();
            while (parameters.hasNext())
            {
                // Each parameter must be a QueryParameterImpl to marshal, and only its attributes
                // are written.
                QueryParameterImpl parameter = (QueryParameterImpl) parameters.next();
                ctx.startTagAttributes(0, "parameter");
                QueryParameterImpl.JiBX_module_marshalAttr_3_0(parameter, ctx);
                ctx.closeStartEmpty();
            }
            element.endTag(0, "parameters");
        }
        if (entity.isLocalTopNSet())
        {
            // The value is getTopNString, so "{rows}" or "10", which setTopNString reads back. A
            // top of 0 with no parameter name is omitted entirely.
            MarshallingContext element = ctx.startTagAttributes(0, "top").attribute(0, "value", entity.getTopNString());
            boolean isTopNExcluded = entity.isTopNExcluded;
            if (isTopNExcluded)
            {
                element = element.attribute(0, "exclude", Utility.serializeBoolean(isTopNExcluded));
            }
            element.closeStartEmpty();
        }
        if (entity.hasLocalOrderBy())
        {
            MarshallingContext element = ctx.startTag(0, "order-by");
            // Sort keys go through the same adapter class used on reading, inside the order-by
            // element.
            JiBX_componentMungeAdapter.JiBX_module_marshal_1_3((ArrayList) entity.keyList, ctx);
            element.endTag(0, "order-by");
        }
        Iterator<Aggregation> aggregations = entity.iterateLocalAggregations();
        while (aggregations.hasNext())
        {
            // Each aggregation must be an AggregationImpl and is written as a bare element with no
            // wrapper.
            AggregationImpl aggregation = (AggregationImpl) aggregations.next();
            ctx.getMarshaller("com.raldaro.wcf.core.conditions.AggregationImpl").marshal(aggregation, ctx);
        }
        if (entity.testLocalWhere())
        {
            MarshallingContext element = ctx.startTag(0, "where");
            // The condition is written inside where through the registered Condition marshaller's
            // baseMarshal.
            Condition condition = entity.condition;
            ((IAbstractMarshaller) ctx.getMarshaller("com.raldaro.wcf.data.query.Condition"))
                .baseMarshal(condition, ctx);
            element.endTag(0, "where");
        }
        ctx.popObject();
    }

    public static QueryEntityImpl JiBX_module_newinstance_6_0(
        QueryEntityImpl entity,
        UnmarshallingContext ctx)
        throws JiBXException
    {
        // An abstract class cannot be created here, so a null entity fails and an existing
        // instance is returned unchanged.
        if (entity == null)
        {
            throw new JiBXException("Cannot create instance of interface or abstract class com.raldaro.wcf.core.module.query.QueryEntityImpl");
        }
        return entity;
    }

    public static boolean JiBX_module_attrTest_6_0(UnmarshallingContext ctx)
        throws JiBXException
    {
        // True when the base class or any of the three flag attributes is present at the current
        // element.
        return BaseEntity.JiBX_module_attrTest_4_0(ctx) || ctx.hasAttribute(null, "root-query")
            || ctx.hasAttribute(null, "hide-root") || ctx.hasAttribute(null, "ignore-references");
    }

    public static boolean JiBX_module_test_6_0(UnmarshallingContext ctx)
        throws JiBXException
    {
        // True when the base content or any child element this class reads is at the current
        // position.
        return BaseEntity.JiBX_module_test_4_0(ctx) || ctx.isAt(null, "relevant-role")
            || ctx.isAt(null, "allowed-role")
            || ctx.isAt(null, "parameters")
            || ctx.isAt(null, "top")
            || ctx.isAt(null, "order-by")
            || ctx.getUnmarshaller("com.raldaro.wcf.core.conditions.AggregationImpl").isPresent(ctx)
            || ctx.isAt(null, "where");
    }
}

/*
 * Represents a query definition that layers its own settings over a base query, which it looks up
 * by ID through ModuleManager and caches until the ID changes. Condition, top-N, sort keys and
 * aggregations come from the local definition when set, otherwise from the base. Data source,
 * selection type, root selection, root path and max depth always come from the base, and
 * parameters merge both levels. When the base query cannot be found, most getters log the error
 * and return null, empty, zero or false, while getSelectionType throws DataSourceException
 * instead. Static binding methods handle the inherited fields through QueryEntityImpl and carry
 * the base query ID as the "query" attribute.
 */
package com.raldaro.wcf.core.module.query;

import com.raldaro.wcf.core.module.Definition;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.DerivedQueryEntity;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.QueryEntity;
import com.raldaro.wcf.core.module.QueryParameter;
import com.raldaro.wcf.core.module.TypedInput;
import com.raldaro.wcf.core.util.Metadata2NamespaceLoader;
import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.query.Aggregation;
import com.raldaro.wcf.data.query.Condition;
import com.raldaro.wcf.data.query.DataReference;
import com.raldaro.wcf.data.query.OrderByKey;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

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

public class DerivedQueryEntityImpl extends QueryEntityImpl implements DerivedQueryEntity, IUnmarshallable, IMarshallable {

    /**
     * The logger is keyed to the DerivedQueryEntity interface, not this class, so logging
     * configuration must use that name.
     */
    private static final Log LOG = LogFactory.getLog(DerivedQueryEntity.class);
    public static final Type TYPE = Metadata2NamespaceLoader.getType("DerivedQuery");
    /**
     * Only the ID is written to XML. The resolved query in baseQuery is derived from it at
     * runtime.
     */
    private String baseQueryId;
    /**
     * Caches the lookup of baseQueryId. Null means it has not been resolved yet, or it was cleared
     * by setBaseQueryId.
     */
    private QueryEntity baseQuery;

    /**
     * Used by the unmarshalling newinstance hook. It passes false so that no UUID is assigned
     * before the XML fills in the fields.
     */
    DerivedQueryEntityImpl() {
        super(TYPE, false);
    }

    /**
     * Create a definition with a random UUID.
     * @param setUuid If true, set a random UUID.
     */
    public DerivedQueryEntityImpl(boolean setUuid) {
        super(TYPE, setUuid);
    }

    /**
     * Create a definition with the specified fully-qualified ID
     * @param id
     */
    public DerivedQueryEntityImpl(String id) {
        super(TYPE, id);
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public String getBaseQueryId() {
        return baseQueryId;
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public void setBaseQueryId(String baseQueryId) {
        this.baseQueryId = baseQueryId;
        // Clearing the cache makes the next getBaseQuery resolve the new ID. Without this, the
        // previously resolved base would still answer every delegated getter.
        baseQuery = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NotNull
    public QueryEntity getBaseQuery() throws DefinitionNotFoundException {
        // A failed lookup throws before anything is assigned, so the cache stays null and every
        // later call retries the lookup.
        if (baseQuery == null) {
            baseQuery = ModuleManager.getQuery(baseQueryId);
        }
        return baseQuery;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public Condition getCondition() {
        try {
            // A local condition replaces the base condition entirely rather than being combined
            // with it. getLocalCondition exposes the local one alone.
            return condition != null ? condition : getBaseQuery().getCondition();
        } catch (DefinitionNotFoundException e) {
            logError(e);
            return null;
        }
    }

    private void logError(DefinitionNotFoundException e) {
        // The exception is concatenated into the message, so only its toString is logged, not its
        // stack trace.
        LOG.error("Error getting base query: " + baseQueryId + " for derived query: " + fullyQualifiedId + " (" + getFullyQualifiedName(Locale.ENGLISH) + ")" + e);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Condition getLocalCondition() {
        return super.getCondition();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public String getDataSourceTypeName() {
        try {
            return getBaseQuery().getDataSourceTypeName();
        } catch (DefinitionNotFoundException e) {
            logError(e);
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NotNull
    public Type getSelectionType() throws DataSourceException {
        try {
            return getBaseQuery().getSelectionType();
        } catch (DefinitionNotFoundException e) {
            // Unlike the sibling getters, a missing base is not swallowed here. It surfaces as a
            // checked exception with the lookup failure attached as its cause.
            throw new DataSourceException("Error getting base query: " + baseQueryId + " for derived query: " + fullyQualifiedId + " (" + getFullyQualifiedName(Locale.ENGLISH) + ")", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NotNull
    public String getSelectionTypeName() {
        try {
            return getBaseQuery().getSelectionTypeName();
        } catch (DefinitionNotFoundException e) {
            logError(e);
            // The placeholder name keeps the @NotNull contract when the base cannot be resolved.
            return "unknown:unknown";
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public DataReference getRootSelection() {
        try {
            return getBaseQuery().getRootSelection();
        } catch (DefinitionNotFoundException e) {
            logError(e);
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    @Nullable
    public String getRootPath() {
        try {
            return getBaseQuery().getRootPath();
        } catch (DefinitionNotFoundException e) {
            logError(e);
            // Returns an empty string on failure, even though the method is declared nullable.
            return "";
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaxDepth() {
        try {
            return getBaseQuery().getMaxDepth();
        } catch (DefinitionNotFoundException e) {
            logError(e);
            return 0;
        }
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public boolean isTopNSet() {
        try {
            // Top-N counts as set if either level sets it. The value getters below pick the local
            // level whenever isLocalTopNSet is true, so local and base settings are never mixed.
            // For example, with the local level unset and the base at 10, this returns true and
            // getTopN returns the base's 10.
            return super.isTopNSet() || getBaseQuery().isTopNSet();
        } catch (DefinitionNotFoundException e) {
            logError(e);
            return false;
        }
    }

    @Override
    public int getTopN(@NotNull Map<String, ?> params) {
        try {
            return isLocalTopNSet() ? super.getTopN(params) : getBaseQuery().getTopN(params);
        } catch (DefinitionNotFoundException e) {
            logError(e);
            return 0;
        }
    }

    @Override
    public boolean isTopNExcluded() {
        try {
            // Reads the inherited field directly, which is the local flag, the same value
            // isLocalTopNExcluded returns.
            return isLocalTopNSet() ? isTopNExcluded : getBaseQuery().isTopNExcluded();
        } catch (DefinitionNotFoundException e) {
            logError(e);
            return false;
        }
    }

    @Override
    public String getTopNString() {
        try {
            return isLocalTopNSet() ? super.getTopNString() : getBaseQuery().getTopNString();
        } catch (DefinitionNotFoundException e) {
            logError(e);
            return null;
        }
    }

    /**
     * These local variants call super directly, skipping the base-query fallback in the overrides
     * above. They report only what this definition sets itself.
     */
    @Override
    public boolean isLocalTopNExcluded() {
        return super.isTopNExcluded();
    }

    @Override
    public String getLocalTopNString() {
        return super.getTopNString();
    }

    @Override
    public boolean isLocalTopNSet() {
        return super.isTopNSet();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NotNull
    public Collection<QueryParameter> getParameters() {
        try {
            // Copies the base parameters into a new list so that addAll never alters the base's
            // collection. Local parameters follow the base ones, and duplicate names are kept. For
            // example, base {a, b} plus local {a} gives [a, b, a].
            List<QueryParameter> list = new ArrayList<QueryParameter>(getBaseQuery().getParameters());
            list.addAll(parametersMap.values());
            return list;
        } catch (DefinitionNotFoundException e) {
            logError(e);
            return Collections.emptyList();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<QueryParameter> getLocalParameters() {
        return super.getParameters();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int sizeParameters() {
        try {
            // A plain sum, consistent with getParameters keeping duplicates. Base {a, b} plus
            // local {a} gives 3.
            return super.sizeLocalParameters() + getBaseQuery().sizeParameters();
        } catch (DefinitionNotFoundException e) {
            logError(e);
            return 0;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int sizeLocalParameters() {
        return super.sizeLocalParameters();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasParameters() {
        try {
            return super.hasLocalParameters() || getBaseQuery().hasParameters();
        } catch (DefinitionNotFoundException e) {
            logError(e);
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TypedInput getFirstParameter() {
        try {
            // The base is consulted first here, the reverse of the local-first rule used for
            // condition and sort keys. The local first parameter is returned only when the base
            // has none.
            TypedInput param = getBaseQuery().getFirstParameter();
            if (param != null) {
                return param;
            }
            return super.getFirstParameter();
        } catch (DefinitionNotFoundException e) {
            logError(e);
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public QueryParameter getParameter(@NotNull String name) {
        try {
            // When a name exists at both levels, the base's parameter wins and shadows the local
            // one.
            QueryParameter param = getBaseQuery().getParameter(name);
            if (param != null) {
                return param;
            }
            return super.getParameter(name);
        } catch (DefinitionNotFoundException e) {
            logError(e);
            return null;
        }
    }

    /**
     * {@inheritDoc} Note if both local and base query define "order by" then only the local is returned.
     */
    @Override
    @NotNull
    public List<OrderByKey> getSortKeys() {
        try {
            // Local sort keys replace the base's wholesale. They are never appended to them.
            return hasLocalOrderBy() ? super.getSortKeys() : getBaseQuery().getSortKeys();
        } catch (DefinitionNotFoundException e) {
            logError(e);
            return Collections.emptyList();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasOrderBy() {
        try {
            return hasLocalOrderBy() || getBaseQuery().hasOrderBy();
        } catch (DefinitionNotFoundException e) {
            logError(e);
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NotNull
    public List<OrderByKey> getLocalSortKeys() {
        return super.getSortKeys();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasLocalOrderBy() {
        return super.hasOrderBy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NotNull
    public Collection<Aggregation> getAggregations() {
        try {
            // When local aggregations exist, this returns the inherited field itself, not a copy.
            // On lookup failure it returns an empty set.
            return hasLocalAggregations() ? aggregations : getBaseQuery().getAggregations();
        } catch (DefinitionNotFoundException e) {
            logError(e);
            return Collections.emptySet();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasAggregations() {
        try {
            return super.hasLocalAggregations() || getBaseQuery().hasAggregations();
        } catch (DefinitionNotFoundException e) {
            logError(e);
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<Aggregation> getLocalAggregations() {
        return super.getAggregations();
    }

    //---------------------------------------------------------------------------
    // Overrides

    /**
     * Overridden to also copy the baseQuery.
     */
    @Override
    public void loadProperties (Definition definition) {
        // preLoadProperties and postLoadProperties bracket the copy. Super copies the inherited
        // fields, then the base ID and the cached resolution are taken from the source. Passing
        // any Definition that is not a DerivedQueryEntityImpl fails at the cast with
        // ClassCastException.
        preLoadProperties();
        super.loadProperties(definition);
        DerivedQueryEntityImpl entity = (DerivedQueryEntityImpl) definition;
        baseQueryId = entity.baseQueryId;
        baseQuery = entity.baseQuery;
        postLoadProperties();
    }

    /**
     * Overridden to also return the baseQuery.
     */
    @Override
    protected Object get(@NotNull Property property, @Nullable Locale locale, SpecificTimeRange timeRange) {
        String propertyName = property.getName();
        // Returns the cached field without triggering a lookup, so it is null until getBaseQuery
        // has run successfully.
        if ("baseQuery".equals(propertyName)) {
            return baseQuery;
        } else {
            return super.get(property, locale, timeRange);
        }
    }

    //---------------------------------------------------------------------------
    // JiBX methods

    public String JiBX_className() {
        return "com.raldaro.wcf.core.module.query.DerivedQueryEntityImpl";
    }

    /**
     * Dispatches to the unmarshaller registered in the context under this class name.
     */
    @Override
    public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
        ctx.getUnmarshaller("com.raldaro.wcf.core.module.query.DerivedQueryEntityImpl").unmarshal(this, ctx);
    }

    /**
     * Names the binding factory. The access classes push that factory's namespaces when
     * marshalling.
     */
    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|";

    @Override
    public String JiBX_getName() {
        return "com.raldaro.wcf.core.module.query.DerivedQueryEntityImpl";
    }

    /**
     * Reuses the instance the caller supplies. Only when it is null does it build one with the
     * no-UUID constructor.
     */
    public static DerivedQueryEntityImpl JiBX_module_newinstance_7_0(DerivedQueryEntityImpl obj, UnmarshallingContext ctx)
            throws JiBXException {
        if (obj == null) {
            obj = new DerivedQueryEntityImpl();
        }
        return obj;
    }

    /**
     * Reads the inherited attributes first, then the "query" attribute. The ID is assigned to the
     * field directly rather than through setBaseQueryId.
     */
    public static DerivedQueryEntityImpl JiBX_module_unmarshalAttr_7_0(DerivedQueryEntityImpl obj, UnmarshallingContext ctx)
            throws JiBXException {
        ctx.pushTrackedObject(obj);
        QueryEntityImpl.JiBX_module_unmarshalAttr_6_0(obj, ctx);
        obj.baseQueryId = ctx.attributeText(null, "query");
        ctx.popObject();
        return obj;
    }

    /**
     * The element content holds only what QueryEntityImpl reads. A derived query adds no child
     * elements of its own.
     */
    public static DerivedQueryEntityImpl JiBX_module_unmarshal_7_0(DerivedQueryEntityImpl obj, UnmarshallingContext ctx)
            throws JiBXException {
        ctx.pushObject(obj);
        QueryEntityImpl.JiBX_module_unmarshal_6_0(obj, ctx);
        ctx.popObject();
        return obj;
    }

    /**
     * Dispatches to the marshaller registered in the context under this class name.
     */
    @Override
    public void marshal(IMarshallingContext ctx) throws JiBXException {
        ctx.getMarshaller("com.raldaro.wcf.core.module.query.DerivedQueryEntityImpl").marshal(this, ctx);
    }

    /**
     * Writes the inherited attributes first, then the base query ID as "query". This mirrors the
     * read order in JiBX_module_unmarshalAttr_7_0.
     */
    public static void JiBX_module_marshalAttr_7_0(DerivedQueryEntityImpl obj, MarshallingContext ctx)
            throws JiBXException {
        ctx.pushObject(obj);
        QueryEntityImpl.JiBX_module_marshalAttr_6_0(obj, ctx);
        ctx.attribute(0, "query", obj.baseQueryId);
        ctx.popObject();
    }

    /**
     * Writes only the inherited content, matching JiBX_module_unmarshal_7_0, which reads no extra
     * children.
     */
    public static void JiBX_module_marshal_7_0(DerivedQueryEntityImpl obj, MarshallingContext ctx)
            throws JiBXException {
        ctx.pushObject(obj);
        QueryEntityImpl.JiBX_module_marshal_6_0(obj, ctx);
        ctx.popObject();
    }

}

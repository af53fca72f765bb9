package com.raldaro.wcf.core.module;

import com.raldaro.wcf.data.query.Aggregation;
import com.raldaro.wcf.data.query.Condition;
import com.raldaro.wcf.data.query.ConfigurableQuery;
import com.raldaro.wcf.data.query.OrderByKey;
import com.raldaro.wcf.data.query.Query;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A query for loading data. A query consists of a selection type (the type that selects
 * things, i.e. the FROM part of a traditional query) and selection criteria, options for
 * limiting the number of results, optional sort keys, and fields to load into each
 * returned instance.
 *
 */
public interface QueryEntity extends UnitTestableEntity, Query, ConfigurableQuery, EntityWithRoles {

    /**
     * Get the name of the selection type used by this query.
     *
     * @return The name of the selection type for this query. Can't be {@code null}.
     */
    @NotNull
    String getSelectionTypeName();

    /**
     * Set whether the runtime should ignore references in the returned results
     *
     * @param ignoreReferences {@code true} to ignore references
     */
    void setIgnoreReferences(boolean ignoreReferences);

    /**
     * Set whether this is a root query or not. Root queries are those queries that can be selected in the task
     * editor without a primary input.
     *
     * @param rootQuery {@code true} to make this a root query
     */
    void setRootQuery(boolean rootQuery);

    /**
     * Whether or not this is a root query. Root queries are those queries that can be selected in the task editor
     * without a primary input.
     *
     * @return {@code true} if this is a root query.
     */
    boolean isRootQuery();

    /**
     * Whether or not this a root query without primary input. A root query without primary input doesn't have
     * or require any primary input when used.
     *
     * @return {@code true} if this is a root query without primary input.
     */
    boolean isRootQueryWithoutPrimaryInput();

    /**
     * Whether or not this is a root query with primary input. A root query with primary input requires a primary
     * input when it is used.
     *
     * @return {@code true} if this is a root query with primary input.
     */
    boolean isRootQueryWithPrimaryInput();
    
    /**
     * Gets whether or not a renderer should hide the root object of a query result.
     *
     * @return a boolean flag
     */
    boolean isHideRoot();

    /**
     * Sets whether or not a renderer should hide the root object of a query result
     *
     * @param flag whether the root object should be hidden by renderers
     */
    void setHideRoot(boolean flag);
    
    /**
     * Return this query's local condition. The local condition does not include any inherited condition.
     *
     * @return the local condition. Can be {@code null}.
     */
    Condition getLocalCondition();

    /**
     * Set the condition used to provide selection criteria. The condition may include any
     * combination of conditions on the properties of the selection type, expressions in
     * terms of top-level parameters with some java-like syntax, or properties of an
     * index type. Consult the documentation for details.
     *
     * @param condition the local condition. Can be {@code null}.
     */
    void setCondition(@Nullable Condition condition);

    /**
     * Return all sort keys for this query (local and inherited). The list will be empty
     * if there are no sort keys.
     *
     * @return All sort keys for this query. Can't be {@code null}.
     */
    List<OrderByKey> getKeyList();

    /**
     * Gets whether or not this entity excludes its own TopN.
     *
     * @return {@code true} if this query's TopN is excluded
     */
    boolean isLocalTopNExcluded();

    /**
     * Expression for maximum number of items to return (null means unlimited). 
     * If not null, this value can be either a positive integer or an EL expression
     * reference which evaluates to a positive integer.
     * 
     * @return the maximum number of items to return. Can be {@code null}.
     */
    String getTopNString();

    /**
     * Expression for local maximum number of items to return (null means unlimited). 
     * If not null, this value can be either a positive integer or an EL expression
     * reference which evaluates to a positive integer.
     * 
     * @return the maximum number of items to return. Can be {@code null}.
     */
    String getLocalTopNString();

    /**
     * Determines if this query has a TopN set (based on a string, even if it evaluates to zero).
     * @return {@code true} if TopN is set
     */
    boolean isTopNSet();
    
    /**
     * Determines if this query has a local TopN set
     * @return {@code true} if TopN is locally set
     */
    boolean isLocalTopNSet();
    
    /**
     * Set the top N query string. 
     * 
     * @param topNString the string representing load limit. Can't be {@code null}.
     * @throws NumberFormatException if this method is called with a fixed top N value that is negative.
     */
    void setTopNString(@NotNull String topNString)
            throws NumberFormatException;

    /**
     * Set whether this query should exclude its own TopN setting. If it does,
     * the actual TopN used will become the subquery (if present) else the query's
     * parent.
     * 
     * @param exclude {@code true} to exclude this query's own TopN
     */
    void setTopNExcluded(boolean exclude);

    /**
     * Set the maximum number of items to return. If {@code topN==0}, there
     * will be no limit on the number of items returned.
     * <p/>
     * If set to null, then the parent query should be used in all cases.
     * If topN is non-null, then load limit will be this number unless
     * {@code inherit==true}, in which case it will be the parent's
     * load limit if the number returned is less than topn. If
     * topn is zero or negative, and {@code inherit==true}, the parent's load
     * limit will be used.  If topn is zero and {@code inherit==false},
     * there will be NO load limit applied.
     * 
     * @param topNValue the top N value: a positive integer to set it, or -1 to clear it
     * @param excludeTopN {@code true} to exclude this query's TopN
     * @param topNString the string for TopN; null to unset it
     */
    void setTopN(int topNValue, boolean excludeTopN, @Nullable String topNString);

    /**
     * Get the number of input parameters for this query subquery and ancestor queries.
     * <p/>
     * There may be some parameters with names which are not also defined in 
     * sub queries or ancestor queries, and these are also added to the count.
     *
     * @return the number of parameters
     */
    int sizeParameters();

    /**
     * Get the number of input parameters for this query.
     *
     * @return the number of parameters
     */
    int sizeLocalParameters();

    /**
     * Gets one of this query's parameters by name. Can be this query's parameter, or one its parent's.
     *
     * @param parameterName a non-null String
     * @return The {@link QueryParameter} with the given name. Null if there is no parameter with the given name.
     */
    @Nullable
    QueryParameter getParameter(@NotNull String parameterName);

    /**
     * Convenience method to extract the primary param from this query if it exists.
     *
     * @return The {@link QueryParameter} that is this query's primary parameter. Null if this query has no primary
     *         parameter.
     */
    @Nullable
    QueryParameter getPrimaryParameter();

    /**
     * Returns true if this query has parameters (local or inherited).
     *
     * @return {@code true} is this query has parameters, otherwise {@code false}.
     */
    boolean hasParameters();

    /**
     * Returns true if this query has local parameters.
     *
     * @return {@code true} is this query has local parameters, otherwise {@code false}.
     */
    boolean hasLocalParameters();
    
    /**
     * Get the input parameters for this query, subquery and ancestor queries.
     *
     * @return The input parameters for this query, subquery and ancestor queries. The Collection will be empty
     * if there are no parameters.
     */
    @NotNull
    Collection<QueryParameter> getParameters();
    
    /**
     * Get the input parameters for this query.
     *
     * @return The input parameters for this query. The set will be empty if there are no parameters.
     */
    Collection<QueryParameter> getLocalParameters();

    /**
     * Add an input parameter for this query.
     *
     * @param parameter a non-null Parameter.
     */
    void addParameter(@NotNull QueryParameter parameter);
    
    /**
     * Get the input parameters for this query.  Returns an empty map if there are no parameters.
     *
     * @return a non-null map of Parameters.
     */
    @NotNull
    Map<String, QueryParameter> getParametersMap();

    /**
     * Add all the parameters from the given map to this query.
     *
     * @param params a non-null map of the parameters to add.
     */
    void addParameters(@NotNull Map<String, QueryParameter> params);

    /**
     * Removes all the parameters in this query.
     */
    void removeAllParameters();

    /**
     * Accessible subquery typed input for SubQueryType Functions.
     * @return First parameter or null if none.
     */
    TypedInput getFirstParameter();

    /**
     * Gets the parameter names for all parameters referenced by this query's conditions, selections, or aggregations.
     *
     * @return A set of parameter names. Can be empty, but never {@code null}.
     */
    @NotNull
    Set<String> getReferencedParameterNames();

    /**
     * Returns the sort key list of this query. The list will be empty if the query has no sort keys.
     * <p/>
     * Unlike {@code getKeyList()}, this method returns only the local keys, not keys inherited from a parent.
     *
     * @return An immutable list of {@link OrderByKey}s for this query. Can't be {@code null}.
     */
    @NotNull
    List<OrderByKey> getLocalSortKeys();

    /**
     * Returns true if this query has order by keys (local or inherited).
     *
     * @return {@code true} is this query has order by keys, otherwise {@code false}.
     */
    boolean hasOrderBy();

    /**
     * Returns true if this query has local order by keys.
     *
     * @return {@code true} is this query has local order by keys, otherwise {@code false}.
     */
    boolean hasLocalOrderBy();

    /**
     * Add a {@link OrderByKey} to the sort list of the query.
     *
     * @param key non-null {@link OrderByKey} to add.
     */
    void addKey(OrderByKey key);

    /**
     * Remove the given key from this query's sort list.
     *
     * @param key the key to remove. Can't be {@code null}.
     * @return {@code true} if the key was removed, {@code false} otherwise.
     */
    boolean removeKey(OrderByKey key);

    /**
     * Remove all keys from the query.
     */
    void removeAllKeys();

    /**
     * Return true if this query has aggregations (local or inherited), otherwise return false.
     *
     * @return {@code true} if this query has aggregations, otherwise {@code false}.
     */
    boolean hasAggregations();

    /**
     * Return true if this query has local aggregations, otherwise return false.
     *
     * @return {@code true} if this query has local aggregations, otherwise {@code false}.
     */
    boolean hasLocalAggregations();

    /**
     * Return the local aggregations for this query, or an empty collection if there aren't any.
     *
     * @return local aggregations for this query, or an empty list is this query has no aggregations.
     */
    Collection<Aggregation> getLocalAggregations();

    /**
     * Add an aggregation to this query, that will be executed by the runtime as part of the query.
     *
     * @param aggregation the aggregation to add.
     */
    void addAggregation(Object aggregation);

    /**
     * Removes all aggregations from this query.
     */
    void removeAllAggregations();
}

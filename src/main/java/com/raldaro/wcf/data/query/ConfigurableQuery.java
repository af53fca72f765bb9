package com.raldaro.wcf.data.query;

import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.Parameter;
import com.raldaro.wcf.data.wcfdo.Type;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A <code>ConfigurableQuery</code> encapsulates details of a WCF query. This is an interface that can be used
 * by framework intensive libraries to allow dynamic queries.
 */
public interface ConfigurableQuery {
    /**
     * Interface fields are implicitly public static final, so this int is a compile-time constant
     * copied into every class that reads it. A changed value only reaches callers once they are
     * recompiled.
     */
    int NO_REFERENCE = -1;

    /**
     * A set of aggregations that should generate synthetic values that can be referenced by later inclusion in
     * Path (the SyntheticPath mechanism).
     * The default implementation loads the aggregations from the original query, or if none can be found returns an
     * empty set.
     *
     * @return a set of the Aggregation functions to be applied to ConfigurableQuery results
     */
    @NotNull
    Collection<Aggregation> getAggregations();

    /**
     * Returns the starting point for the selection.
     *
     * @return The root for the list data object to be returned from the query. Can be null, in which case the root is
     * out of query.
     */
    @Nullable
    DataReference getRootSelection();

    /**
     * Returns the starting point for the selection.
     *
     * @return The String representation of the Path for the list data object to be returned from the query. Can
     * be null, in which case the root is out of query.
     * @deprecated replaced by {@link #getRootSelection()}
     */
    @Deprecated
    @Nullable
    String getRootPath();

    /**
     * @return the type of query results, resolved from {@link #getRootSelection()}.
     * @throws DataSourceException in case type could not be found.
     */
    @NotNull
    Type getSelectionType() throws DataSourceException;

    /**
     * Indicates the maximum depth of the query from the selected objects to query
     *
     * @return the maximum depth
     */
    int getMaxDepth();

    /**
     * Indicates the top number requested by the query, useful only if {@link #getSortKeys()} is not
     * empty.
     *
     * @return the top # of elements. Can be less than 1, in which case the item number is ignored.
     */
    public int getTopN(@NotNull final Map<String, ?> arguments);

    /**
     * If true, always return all level.
     */
    boolean isTopNExcluded();

    /**
     * Tests if references are to be followed by the query. In that case, add null condition
     * in {@link #getCondition()}.
     */
    boolean ignoreReferences();

    /**
     * Refine the scope on which the query runs and the data retrieved. This condition can refer to any
     * object returned by the root selection statement of the query.
     * <p/>
     * A null value will result in WCF including all root objects in the results (and all of their children).
     *
     * @return Returns a structured condition from it .
     */
    @Nullable
    public Condition getCondition();

    /**
     * Returns the  value of a {@link Parameter parameter} with a specific name.
     *
     * @return the ParameterInfo for the named parameter.
     */
    @Nullable
    Parameter getParameter(@NotNull String name);

    /**
     * The key or keys according to which the results should be sorted.  Sort occurs in order of the keys in
     * the list, e.g. a sort order list containing a Key for the <code>lastName</code> property and keys
     * for the <code>streetNumber</code> property will sort first by lastName, then by streetNumber. Note
     * that in the event of a tie for a Key the ordering within the tied set is expected to be stable but
     * undefined.
     * <p/>
     * Attribute descending determines if the ordering should be ascending vs descending.
     * Attribute path specifies the name of an int or double property of the result set to use to order results.
     * An empty list means no sorting needs to be applied.
     *
     * @return The list of sort keys, cannot be null. If empty, then it means no sorting is required.
     */
    @NotNull
    List<OrderByKey> getSortKeys();

    /**
     * @return The fully qualified name, of the form &lt;namespace&gt;:&lt;queryName&gt;, used to identify this query
     * in the namespace. Useful to quickly identify it in traces or logs.
     */
    @NotNull
    String getQualifiedName();
}

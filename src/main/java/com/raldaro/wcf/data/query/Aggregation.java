package com.raldaro.wcf.data.query;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Aggregation converts multiple items referenced by a path in a set of DataObjects into a single
 * value using a specified AggregationType.
 */
public interface Aggregation {
    /**
     * An aggregation path is optional, if it is missing the aggregation path is the root path.
     *
     * @return an String representation of the aggregation path in context of the results set
     */
    @NotNull
    String getAggregationPath();

    /**
     * @return the type of aggregation to perform on values at the location specified by the aggregation path
     */
    @NotNull
    AggregationType getAggregationType();

    /**
     * Possibly returns a SyntheticPath, allowing this aggregation to be referenced in the Path of a query via the
     * name attribute.
     *
     * @return null if the aggregation should <strong>not be</strong> part of the final result (i.e. only used for
     * sorting purposes), or a SyntheticPath defining the name of the aggregated value in a ResultsType comprised by
     * the ConfigurableQuery containing this aggregation
     */
    @Nullable
    SyntheticPath getSyntheticPath();
}

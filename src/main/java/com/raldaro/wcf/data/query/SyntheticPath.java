package com.raldaro.wcf.data.query;

import org.jetbrains.annotations.NotNull;

/**
 * An Aggregation can be <strong>wrapped</strong> to map it to a name that can be subsequently used in another Path.
 * The basic idea is that an Aggregation can be executed, and if the SyntheticPath is non-null, then a new virtual
 * type can be added to the fake Type of the aggregation. This crude mechanism allows subsequent elements in a data
 * model to access a transformed data set.
 *
 */
public interface SyntheticPath {
    /**
     * @return the name synthetic name to provide an alias for the aggregation value. This will appear as a child of the
     * current point along the path at the time the Aggregation is executed, i.e. given "./averageUtil/value" the
     * value will appear as a virtual child under ./averageUtil/.
     */
    @NotNull
    String getPath();

    /**
     * @return the actual location to use when resolving the synthetic path. For example if the SyntheticPath is
     * "./aggregatedValue" then it might point to "./averageUtil/value", or to "./maxDisk/value" or whatever else the
     * ./aggregatedValue should resolve to.
     */
    @NotNull
    String getValue();
}

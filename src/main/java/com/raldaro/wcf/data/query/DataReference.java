package com.raldaro.wcf.data.query;

import com.raldaro.wcf.data.Path;

import org.jetbrains.annotations.Nullable;

/**
 * <p>This represents an arbitrary graph of object references within a data source. It can be used to
 * refer to arbitrary data objects from any data source, not just the data source the query is defined in.
 * By default, the reference does not modify the traversal that is taking place as the part of the query
 * execution.</p>
 *
 * <p>This forms the basis of several query mechanisms:</p>
 *
 * <ul><li>A query can contain any structured reference</li>
 * <li>The root of a query can be any arbitrary structured reference</li>
 * <li>Augmentation can specify additional structured references for objects returned by a query</li>
 * <li>Parameters can contain any arbitrary structured references as their value</li>
 * <li>Conditions can refer to structured references to be passed into the condition evaluation function</li></ul>
 */
public interface DataReference {
    /**
     * May be null. Subtypes such as ParameterReference and DataSourceRootReference identify their
     * target by parameter name or data source type instead, so callers must handle a missing Path.
     */
    @Nullable
    Path getPath();
}

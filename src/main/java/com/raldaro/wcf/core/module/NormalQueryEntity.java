package com.raldaro.wcf.core.module;

import com.raldaro.wcf.data.query.DataReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A 'normal' (as opposed to remote) query.
 *
 */
public interface NormalQueryEntity extends QueryEntity {

    /**
     * Define what this query will use as the root of the selection.
     *
     * @param rootSelection can be {@code null} in some cases.
     */
    void setRootSelection(@Nullable DataReference rootSelection);

    /**
     * Set the name of this query's selection type.
     *
     * @param selectionType Can't be {@code null}.
     */
    void setSelectionTypeName(@NotNull String selectionType);

    /**
     * Set the maximum number of depth for this query.
     *
     * @param maxDepth the maximum depth.
     */
    void setMaxDepth(int maxDepth);
}

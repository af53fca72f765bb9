/*
 * Defines the root of a filtered tree: it lists its children for a context, gives its id, and
 * looks up wrapper nodes by id, returning null when none matches.
 */
package com.raldaro.wcf.portal.components.table.treetable;

import com.raldaro.wcf.core.component.ComponentContext;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface FilteredRootNode {
    @NotNull
    List<?> getChildren(@NotNull ComponentContext componentContext);

    @NotNull
    String getUniqueId();

    @Nullable
    FilteredWrapperNode getSubNode(@NotNull String nodeId);
}

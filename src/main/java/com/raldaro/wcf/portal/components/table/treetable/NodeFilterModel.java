/*
 * Adds two node-level operations to the table filter model: filtering a given list of nodes, and
 * listing the node objects that can be filtered, both within a component context.
 */
package com.raldaro.wcf.portal.components.table.treetable;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.portal.components.table.TableFilterModel;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface NodeFilterModel extends TableFilterModel {
    @NotNull
    List<?> applyAdvancedFilter(@NotNull List<?> nodesToFilter, @NotNull ComponentContext componentContext);

    @NotNull
    List<?> getNodeObjects(@NotNull ComponentContext componentContext);
}

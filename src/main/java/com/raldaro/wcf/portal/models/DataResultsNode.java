/*
 * Declares what each node of the data-results tree table must supply: a property name, a rendered
 * value and type name for the columns, the data type, whether it holds a list, and how to fill in
 * a runtime value.
 */
package com.raldaro.wcf.portal.models;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.runtimevalue.DataObjectRuntimeValue;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.portal.components.tree.TreeNode;

import org.jetbrains.annotations.NotNull;

public interface DataResultsNode extends TreeNode {
    @NotNull
    String getPropertyName();

    @NotNull
    String getDisplayValue(@NotNull ComponentContext componentContext);

    @NotNull
    String getTypeName(@NotNull ComponentContext componentContext);

    @NotNull
    Type getType();

    boolean isList();

    void updateRuntimeValue(DataObjectRuntimeValue rv);
}

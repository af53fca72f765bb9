/*
 * Contract for data-holding tree nodes: each reports its type and list status, creates a
 * RuntimeValue, returns its object and name pair, and computes its children on the calling thread.
 */
package com.raldaro.wcf.portal.models;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.data.wcfdo.Type;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface DataNode
{
    @NotNull
    Type getType();
    boolean isList();

    @NotNull
    RuntimeValue createRuntimeValue();
    Object getObject(@NotNull ComponentContext componentContext);
    Pair<String,String> getNamePair(@NotNull ComponentContext componentContext);

    @NotNull
    List<?> getChildrenInSameThread(@NotNull ComponentContext componentContext);
}

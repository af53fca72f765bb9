/*
 * Declares a reference to a Function entity, identified by a function id string that can be read
 * and replaced.
 */
package com.raldaro.wcf.core.module.references;

import com.raldaro.wcf.core.module.Function;

import org.jetbrains.annotations.NotNull;

/**
 * Interface for {@link com.raldaro.wcf.core.module.Function Function} references.
 */
public interface FunctionReference extends EntityReference<Function>
{
    @NotNull
    String getFunctionId();

    void setFunctionId( @NotNull String functionId );
}

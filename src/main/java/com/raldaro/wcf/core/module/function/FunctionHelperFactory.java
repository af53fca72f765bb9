/*
 * Single-method factory that builds the helper given to a running function from its definition,
 * named arguments, time range, optional resource bundle and context. AsyncFunctionHelperFactory
 * implements it to tie each helper to a background tracker.
 */
package com.raldaro.wcf.core.module.function;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.module.Function;

import java.util.Map;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface FunctionHelperFactory {

    @NotNull
    public com.raldaro.wcf.publicapi.code.FunctionHelper createFunctionHelper(@NotNull final Function function,
                                               @NotNull final Map<String, ?> arguments,
                                               @NotNull final TimeRange timeRange,
                                               @Nullable final ResourceBundle resourceBundle,
                                               @NotNull final ComponentContext componentContext);
}

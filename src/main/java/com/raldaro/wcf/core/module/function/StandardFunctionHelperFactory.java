/*
 * Builds a FunctionHelperImpl for each function invocation through a single shared factory. The
 * constructor is private, so INSTANCE is the only factory of this class.
 */
package com.raldaro.wcf.core.module.function;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.module.Function;

import java.util.Map;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Default implementation of function helper factory
 */
public class StandardFunctionHelperFactory implements FunctionHelperFactory {
    public static final FunctionHelperFactory INSTANCE = new StandardFunctionHelperFactory();
    
    
    
    /**
     * Constructs a new FunctionHelperFactory
     */
    private StandardFunctionHelperFactory() {
    }
    
    
    
    @Override
    @NotNull
    public com.raldaro.wcf.publicapi.code.FunctionHelper createFunctionHelper(@NotNull final Function function, @NotNull final Map<String, ?> arguments, @NotNull final TimeRange timeRange, @Nullable final ResourceBundle resourceBundle, @NotNull final ComponentContext componentContext) {
        // Each call makes a new helper, and the helper takes its module from the given function.
        return new FunctionHelperImpl(function, arguments, timeRange, resourceBundle, componentContext);
    }
}

/*
 * Lets a unit-test script call one module function: the constructor binds the helper to that
 * function and its module, and invoke builds an argument list through the superclass and asks
 * FunctionManager for the result.
 */
package com.raldaro.wcf.core.module.test;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.Function;
import com.raldaro.wcf.core.module.TestCase;
import com.raldaro.wcf.core.module.function.FunctionManager;
import com.raldaro.wcf.publicapi.code.FunctionInvocationException;
import com.raldaro.wcf.publicapi.code.FunctionUnitTestHelper;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation of function unit test helper class for executing
 * within unit tests.
 */
class FunctionUnitTestHelperImpl
    extends UnitTestHelperImpl
    implements FunctionUnitTestHelper {

    private final Function function;

    FunctionUnitTestHelperImpl(
        @NotNull final TestCase testCase,
        @NotNull final Function function,
        @NotNull final ComponentContext componentContext) {

        // The superclass receives the function's owning module; the function itself is kept here
        // for id lookup and invocation.
        super(testCase, function.getModule(), componentContext);
        this.function = function;
    }

    @NotNull
    @Override
    public String getFunctionId() {

        return function.getFullyQualifiedId();
    }

    @Override
    public Object invoke(final Object... arguments) throws FunctionInvocationException {

        // The cancellation check comes before argument conversion and before the function is
        // called.
        checkIfCancelled();
        final List<?> argsList = createArgsList(arguments, true, function.getFullyQualifiedId());
        // The call uses this helper's own component context and that context's time range.
        return FunctionManager.getResult(
            this.function,
            argsList,
            this.componentContext,
            this.componentContext.getTimeRange());
    }
}

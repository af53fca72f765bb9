package com.raldaro.wcf.servicelayer;

import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.publicapi.code.FunctionInvocationException;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Service that can evaluate method expressions or parameters in terms of currently selected objects.
 */
public interface EvaluationService {

    /**
     * Evaluate a parameters expression in terms of the currently selected objects in the forest
     * tree and return a map of key-value pairs that result from the evaluation.
     *
     * @param expression the method expression to be evaluated.
     * @param parameters the parameter string (URL encoded).
     * @return the map of encoded key-value pairs using the corresponding method name.
     * @throws com.raldaro.wcf.servicelayer.ParameterEvaluationException if the expression fails to evaluate
     * for some reason.
     */
    @NotNull
    Map<String, Object> evaluateParameters(@NotNull final String expression, @NotNull final String parameters) throws
                                                                                                         ParameterEvaluationException;

    /**
     * Invoke a model method by name giving it the supplied argument list as arguments and returning
     * the result of the method.
     *
     * @param method the name of the method to invoke.
     * @param arguments the list of arguments to supply when invoking the method.
     * @param timeRange the optional time range.
     * @param parameters the optional parameters.
     * @return the result as returned from the method.
     * @throws com.raldaro.wcf.publicapi.code.FunctionInvocationException if something in invoking the method
     * goes wrong.
     */
    @Nullable
    Object invokeFunction(@NotNull final String method, @Nullable final List<?> arguments,
        @Nullable final SpecificTimeRange timeRange, @Nullable final String parameters)
        throws FunctionInvocationException;
}

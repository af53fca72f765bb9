package com.raldaro.forge.ui.core.lang.expressions;

import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.data.Method;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.TypeUtils;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This is the canonical implementation of a method invocation. The target
 * expression is evaluated and checked, then the method is looked up, then the
 * arguments are evaluated, and finally the expression delegates the actual
 * invocation to the method implementation.
 */
public class InvokeMethod implements Expression {

    private final Expression target;
    private final String methodName;
    private final List<Type> typeArguments;
    private final List<Expression> arguments;

    public InvokeMethod(@NotNull Expression target,
                        @NotNull String methodName,
                        @Nullable List<Type> typeArguments,
                        @NotNull List<Expression> arguments) {
        this.target = target;
        this.methodName = methodName;
        this.typeArguments = typeArguments;
        this.arguments = arguments;
    }

    /**
     * The steps run in a fixed order: target, then type, then method lookup, then arguments, then
     * the call. Arguments are never evaluated when an earlier step fails.
     */
    @Override
    public Object getValue(@NotNull Object... variables) throws EvaluationException {
        // Get and check the target object
        Object object = target.getValue(variables);
        if ( object == null )
            throw new EvaluationException("Error invoking method '" + methodName + "': the target object is null");

        // Get and check the target type
        Type type = TypeUtils.getType(object);
        if ( type == StandardType.UNKNOWN )
            throw new EvaluationException("Error invoking method '" + methodName +
                    "': can't determine type for " + object.getClass().getName());

        // Get and check the target method
        Method method = type.getMethod(methodName);
        // Unlike the other checks, an unknown method throws the unchecked IllegalStateException,
        // not EvaluationException.
        if ( method == null )
            throw new IllegalStateException("Method '" + methodName + "' not found in type '"
                    + type.getResolvablePath() + '\'');

        // Evaluate all the arguments
        Object[] args = ExpressionUtils.evaluateList(arguments, variables);

        // Finally call the method
        try {
            // typeArguments may be null and is passed to the method unchanged.
            return method.invoke(object, typeArguments, args);
        } catch (InvocationException e) {
            throw new EvaluationException("Error invoking method '" + methodName + '\'', e);
        }
    }

}

package com.raldaro.forge.ui.core.lang.expressions;

import com.raldaro.forge.data.Function;
import com.raldaro.forge.data.InvocationException;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * An implementation of closure evaluation. The function expression is evaluated,
 * and then the function is invoked. This implementation is used both for
 * local closures - for example
 * <pre>(x => x + 1)(3)</pre>
 * and local function calls:
 * <pre>sum(three, four)</pre>
 */
public class InvokeFunction implements Expression {

    private Expression function;
    private List<Expression> arguments;

    public InvokeFunction(@NotNull Expression function, @NotNull List<Expression> arguments) {
        this.function = function;
        this.arguments = arguments;
    }

    /**
     * The function is evaluated before the arguments, so a null function fails before any argument
     * expression runs.
     */
    @Override
    public Object getValue(@NotNull Object... variables) throws EvaluationException {
        // Get the function
        Function f = (Function) function.getValue(variables);
        if ( f == null )
            throw new EvaluationException("The function is null");

        // Evaluate all the arguments
        Object[] args = ExpressionUtils.evaluateList(arguments, variables);

        // Only InvocationException is wrapped, with its cause kept. Unchecked exceptions from the
        // function propagate unwrapped.
        try {
            return f.invoke(args);
        } catch (InvocationException e) {
            throw new EvaluationException("Error executing function", e);
        }
    }

}

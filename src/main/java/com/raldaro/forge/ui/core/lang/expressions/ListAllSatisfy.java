package com.raldaro.forge.ui.core.lang.expressions;

import com.raldaro.forge.data.Function;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This expression implements the 'allSatisfy' method of lists
 */
public class ListAllSatisfy implements Expression {

    private final Expression target;
    private final Expression closure;

    public ListAllSatisfy(@NotNull  Expression target, @NotNull Expression closure) {
        this.target = target;
        this.closure = closure;
    }

    /**
     * A null target and an empty list both give TRUE. The closure receives (item, index) and the
     * scan stops at the first failing item.
     */
    @Override
    @Nullable
    public Object getValue(@NotNull Object... variables) throws EvaluationException {
        // Get the target and if is null return true (allSatisfy on nothing returns true)
        Object object = target.getValue(variables);
        if (object == null) {
            return Boolean.TRUE;
        }
        // Check that the type is correct
        if (!(object instanceof List)) {
            throw new EvaluationException("Error invoking method 'allSatisfy': the target is not a list but a "
                    + object.getClass().getName());
        }
        // Get the closure value
        Function closureValue = (Function) closure.getValue(variables);
        // The assert only runs with assertions enabled. Otherwise a null closure fails at the
        // first invoke inside the loop.
        assert closureValue != null : "The closure value should not be null";
        // Iterate the target evaluating the closure
        int index = 0;
        List list = (List) object;
        for ( Object item : list ) {
            // Thread.interrupted clears the interrupt flag. The method then returns null, which is
            // neither TRUE nor FALSE.
            if (Thread.interrupted()) {
                return null;
            }
            try {
                // The result is compared by reference to Boolean.TRUE, so null or any non-TRUE
                // value counts as failure.
                if ( closureValue.invoke(new Object[]{item, index}) != Boolean.TRUE )
                    return Boolean.FALSE;
            }
            catch (Exception e) {
                // Every exception from the closure, unchecked ones included, is wrapped as
                // EvaluationException.
                throw new EvaluationException("Error invoking closure", e);
            }
            index++;
        }
        // All items were scanned without failure, thus we are done
        return Boolean.TRUE;
    }

}

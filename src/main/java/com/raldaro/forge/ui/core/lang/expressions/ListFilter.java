package com.raldaro.forge.ui.core.lang.expressions;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Function;
import com.raldaro.forge.data.TimeAware;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.ArrayTimeAwareDataList;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * This expression implements the 'filter' method of DataList
 */
public class ListFilter implements Expression {

    private final Expression target;
    private final Expression closure;

    public ListFilter(@NotNull Expression target, @NotNull Expression closure) {
        this.target = target;
        this.closure = closure;
    }

    /**
     * A null target gives null. The closure receives (item, index), and kept items retain their
     * source order.
     */
    @Override
    public Object getValue(@NotNull Object... variables) throws EvaluationException {
        // Get the target and if is null return null
        Object object = target.getValue(variables);
        if (object == null) {
            return null;
        }
        // Check that the type is correct
        if (!(object instanceof DataList)) {
            throw new EvaluationException("Error invoking method 'filter': the target is not a data list but a "
                    + object.getClass().getName());
        }
        // Get the closure value
        Function closureValue = (Function) closure.getValue(variables);
        // The assert only runs with assertions enabled. Otherwise a null closure fails at the
        // first invoke.
        assert closureValue != null : "The closure value should not be null";
        // Create the filtered list
        DataList list = (DataList) object;
        // The source size is the most items the result can hold, so the result never grows.
        final int initialCapacity = list.size();
        // A TimeAware source keeps its time range in the result. Other sources get a plain
        // ArrayDataList of the same type.
        List result = list instanceof TimeAware
                ? new ArrayTimeAwareDataList<>(list.getType(), initialCapacity, ((TimeAware) list).getTimeRange())
                : new ArrayDataList<>(list.getType(), initialCapacity);
        // Iterate the target evaluating the closure
        int index = 0;
        for ( Object item : list ) {
            // Check the execution
            if (Thread.interrupted()) {
                return null;
            }
            try {
                // Only a reference equal to Boolean.TRUE keeps the item. Null or other values drop
                // it.
                if (closureValue.invoke(new Object[]{item, index}) == Boolean.TRUE)
                    result.add(item);
            }
            catch (Exception e) {
                // Every exception from the closure, unchecked ones included, is wrapped as
                // EvaluationException.
                throw new EvaluationException("Error invoking closure", e);
            }
            index++;
        }
        // All items were scanned, and the result list can be returned
        return result;
    }

}

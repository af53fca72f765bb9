/*
 * Treats the resolved operand as null when it is null, or when it is a list in which no item is
 * set, checking nested lists recursively.
 */
package com.raldaro.wcf.datasupport.query;

import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.query.ConditionIsNull;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class IsNullEvaluator extends BaseEvaluator<ConditionIsNull> {
    public IsNullEvaluator(@NotNull EvaluatorHelper helper, @NotNull ConditionIsNull condition) {
        super(helper, condition);
    }

    public boolean evaluate(@NotNull Object object, @NotNull SpecificTimeRange timeRange) throws DataSourceException {
        Object obj = helper.evaluate(condition.getObject(), object, timeRange);

        return !isSet(obj);
    }

    /**
     * A list counts as set as soon as one item is set: [null, [null]] and an empty list are unset,
     * while [null, 0] is set.
     */
    private static boolean isSet(Object o) {
        if (!(o instanceof List)) {
            return o != null;
        }

        List<?> list = (List<?>) o;
        for (Object item : list) {
            if (isSet(item)) {
                return true;
            }
        }

        return false;
    }
}

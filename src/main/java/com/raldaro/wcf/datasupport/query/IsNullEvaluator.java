package com.raldaro.wcf.datasupport.query;

import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.query.ConditionIsNull;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Implements an 'is null' test.
 * @see ConditionEvaluator
 */
public class IsNullEvaluator extends BaseEvaluator<ConditionIsNull>
{
    public IsNullEvaluator(@NotNull EvaluatorHelper helper, @NotNull ConditionIsNull condition)
    {
        super(helper, condition);
    }

    public boolean evaluate(@NotNull Object object, @NotNull SpecificTimeRange timeRange) throws DataSourceException
    {
        Object obj = helper.evaluate(condition.getObject(), object, timeRange);
        // A list counts as null when it is empty or every item is recursively null. Example:
        // [null, []] is null, but [null, 0] is not.
        return !isSet(obj);
    }

    /**
     * Returns true if object value exists. List objects return true if any object in the list has
     * a value.
     */
    private static boolean isSet(Object o)
    {
        if (o instanceof List)
        {
            List<?> list = (List<?>)o;
            for (Object item : list)
            {
                if (isSet(item))
                    return true;
            }

            return false;
        }
        else
            return o != null;
    }
}

/*
 * Tests whether a value lies in a range that includes both bounds. The value and both bounds come
 * from the helper's expression evaluation against the object, and a null in any of the three makes
 * the test false. The static evaluate does the comparison and can also be called on its own.
 */
package com.raldaro.wcf.datasupport.query;

import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.query.ConditionInRange;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * Implements an 'InRange' test.
 * @see ConditionEvaluator
 */
public class InRangeEvaluator extends BaseEvaluator<ConditionInRange>
{
    public InRangeEvaluator(@NotNull EvaluatorHelper helper, @NotNull ConditionInRange condition)
    {
        super(helper, condition);
    }

    public boolean evaluate(@NotNull Object object, @NotNull SpecificTimeRange timeRange) throws DataSourceException
    {
        Object lhs = helper.evaluate(condition.getLHS(), object, timeRange);
        // The start bound is evaluated only after the value is non-null, and the end bound only
        // after start is non-null.
        if (lhs == null) return false;

        Object start = helper.evaluate(condition.getStart(), object, timeRange);
        if (start == null) return false;

        Object end = helper.evaluate(condition.getEnd(), object, timeRange);
        if (end == null) return false;


        return evaluate(lhs, start, end);
    }

    public static boolean evaluate(@NotNull Object obj, @NotNull Object start, @NotNull Object end) throws DataSourceException
    {
        // A value that does not implement Comparable counts as out of range before any comparison
        // is tried.
        if (!(obj instanceof Comparable))
            return false;

        return (compare(obj, start) >= 0) && (compare(obj, end) <= 0);
    }

    private static int compare(@NotNull Object value1, @NotNull Object value2) throws DataSourceException
    {
        if (value1 instanceof Date && value2 instanceof Date)
        {
            Long v1 = ((Date)value1).getTime();
            Long v2 = ((Date)value2).getTime();

            return v1.compareTo(v2);
        }
        else if (value1 instanceof Number && value2 instanceof Number)
        {
            Double v1 =   ((Number)value1).doubleValue();
            Double v2 =   ((Number)value2).doubleValue();

            return v1.compareTo(v2);
        }
        else
        {
            try
            {
                // Any other pair falls back to the value's own compareTo. A mismatch such as a
                // String against an Integer raises ClassCastException, which is rethrown as a
                // DataSourceException.
                Comparable<Object> cmp = (Comparable<Object>)value1;

                return cmp.compareTo(value2);
            }
            catch (ClassCastException e)
            {
                throw new DataSourceException("Failed to compare objects", e);
            }
        }
    }
}

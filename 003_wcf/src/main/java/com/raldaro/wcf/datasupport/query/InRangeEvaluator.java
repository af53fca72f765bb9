/*
 * Tests whether a value lies within an inclusive range whose start and end are resolved through
 * the helper for the current object and time range, like the value itself. A null for any of the
 * three gives false. The static check compares dates by milliseconds and any two Numbers as
 * doubles, and compares everything else through the value's own compareTo. No string-to-number
 * coercion happens here.
 */
package com.raldaro.wcf.datasupport.query;

import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.query.ConditionInRange;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class InRangeEvaluator extends BaseEvaluator<ConditionInRange> {
    public InRangeEvaluator(@NotNull EvaluatorHelper helper, @NotNull ConditionInRange condition) {
        super(helper, condition);
    }

    public boolean evaluate(@NotNull Object object, @NotNull SpecificTimeRange timeRange) throws DataSourceException {
        // Operands are resolved one at a time, and the later ones are not resolved once a null
        // appears.
        Object lhs = helper.evaluate(condition.getValue(), object, timeRange);
        if (lhs == null) {
            return false;
        }

        Object start = helper.evaluate(condition.getStart(), object, timeRange);
        if (start == null) {
            return false;
        }

        Object end = helper.evaluate(condition.getEnd(), object, timeRange);
        if (end == null) {
            return false;
        }

        return evaluate(lhs, start, end);
    }

    public static boolean evaluate(@NotNull Object obj, @NotNull Object start, @NotNull Object end) throws DataSourceException {
        // A value whose class does not implement Comparable is never in range, even if it is a
        // Number or a Date subclass.
        if (!(obj instanceof Comparable)) {
            return false;
        }

        // Both bounds are inclusive: value 5 with start 5 and end 10 gives 0 >= 0 and -1 <= 0, so
        // true. If start is after end, nothing is in range, and the end is not compared when the
        // start check already fails.
        return compare(obj, start) >= 0 && compare(obj, end) <= 0;
    }

    private static int compare(@NotNull Object value1, @NotNull Object value2)
            throws DataSourceException{
        if(value1 instanceof Date && value2 instanceof Date) {
            Long v1 = ((Date) value1).getTime();
            Long v2 = ((Date) value2).getTime();
            return v1.compareTo(v2);
        }
        else if (value1 instanceof Number && value2 instanceof Number) {
            Double v1 = ((Number) value1).doubleValue();
            Double v2 = ((Number) value2).doubleValue();
            return v1.compareTo(v2);
        }
        else {
            // The bound need not be Comparable; a mismatched type, such as a String against a
            // Date, throws ClassCastException inside compareTo, which is reported as a
            // DataSourceException.
            try {
                Comparable<Object> cmp = (Comparable<Object>) value1;
                return cmp.compareTo(value2);
            }
            catch (ClassCastException e) {
                throw new DataSourceException("Failed to compare objects", e);
            }
        }
    }
}

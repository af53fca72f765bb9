package com.raldaro.forge.ui.core.util;

import com.raldaro.forge.data.TimeAware;

import org.apache.commons.lang.ObjectUtils;
import org.jetbrains.annotations.Nullable;

/**
 * Comparison of values that may carry a time range.
 */
public class TimeAwareUtils {

    private TimeAwareUtils() {
    }

    /**
     * Two values are equal when they are equal objects and, where either is time aware, both are
     * and their time ranges are equal too: the same object over another range counts as changed.
     */
    public static boolean equalsTimeAware(@Nullable Object object1, @Nullable Object object2) {
        if (!ObjectUtils.equals(object1, object2)) {
            return false;
        }
        if (object1 instanceof TimeAware || object2 instanceof TimeAware) {
            return object1 instanceof TimeAware && object2 instanceof TimeAware
                    && ObjectUtils.equals(((TimeAware<?>) object1).getTimeRange(), ((TimeAware<?>) object2).getTimeRange());
        }
        return true;
    }
}

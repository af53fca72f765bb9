package com.raldaro.wcf.core.module.runtimevalue.datapoint;

import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <code>DataPoint</code> representing a known data point.  It has a value that is known at the time of creation.  It
 * may optionally have an exception or custom renderer.
 *
 */
public class SimpleDataPoint extends BaseDataPoint<Object> {

    /**
     * Shared instances whose renderer field is filled on first render and then kept for every
     * caller. NULL_VALUE reports isNull true, but EMPTY_STRING reports false.
     */
    public static final DataPoint NULL_VALUE = new SimpleDataPoint(null);
    public static final DataPoint EMPTY_STRING = new SimpleDataPoint("");

    public SimpleDataPoint(@Nullable Object value) {
        super(value);
    }

    public SimpleDataPoint(@Nullable Object value, @Nullable DataRenderer renderer) {
        super(value, renderer);
    }

    /**
     * Unlike the base constructor, this overload requires the exception, so getRealValue on such a
     * point always throws.
     */
    public SimpleDataPoint(@Nullable Object value, @Nullable DataRenderer renderer, @NotNull RuntimeValueException exception) {
        super(value, renderer, exception);
    }

}

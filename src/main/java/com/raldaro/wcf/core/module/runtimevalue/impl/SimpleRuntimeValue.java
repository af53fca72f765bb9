package com.raldaro.wcf.core.module.runtimevalue.impl;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.module.renderer.RendererManager;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.runtimevalue.datapoint.BaseDataPoint;
import com.raldaro.wcf.core.module.runtimevalue.datapoint.SimpleDataPoint;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base for runtime values whose value comes from {@link #getRawValue}. When that value is null and an on-null
 * value is set, the on-null value is used instead.
 */
public abstract class SimpleRuntimeValue extends BaseRuntimeValue {
    @Override
    @Nullable
    public Object getValue(@NotNull final ComponentContext componentContext, @Nullable final TimeRange timeRange) throws RuntimeValueException {
        final Object value = getRawValue(componentContext, timeRange); // throws
        if (onNull != null && SimpleDataPoint.isNull(value)) {
            return onNull.getValue(componentContext, timeRange); // could throw
        } else {
            return value;
        }
    }

    @Override
    @NotNull
    public DataPoint getDataPoint(@NotNull final ComponentContext componentContext, @Nullable final TimeRange timeRange) {
        try {
            final Object value = getRawValue(componentContext, timeRange); // throws
            if (onNull != null && BaseDataPoint.isNull(value)) {
                return onNull.getDataPoint(componentContext, timeRange);
            } else if (rendererId != null) {
                return new SimpleDataPoint(value, RendererManager.getRenderer(value, componentContext, rendererId));
            } else {
                return new SimpleDataPoint(value);
            }
        } catch (RuntimeValueException e) {
            return new SimpleDataPoint(null, null, e);
        }
    }

    @Override
    @NotNull
    public DataPoint[] getDataPoints(@NotNull final ComponentContext componentContext, @Nullable final TimeRange timeRange) {
        try {
            final Object value = getRawValue(componentContext, timeRange); // throws
            if (onNull != null && BaseDataPoint.isNull(value)) {
                return onNull.getDataPoints(componentContext, timeRange);
            } else {
                return new DataPoint[] {new SimpleDataPoint(value)};
            }
        } catch (RuntimeValueException e) {
            return new DataPoint[] {new SimpleDataPoint(null, null, e)};
        }
    }

    /**
     * Abstract method for simple runtime values to return their value. Null should be returned as null as this method does
     * not check the null tests.
     * @param componentContext the data context to use.
     * @param timeRange the time range to use.
     * @return The value encapsulated by the runtime value. May be null.
     * @throws RuntimeValueException if the value cannot be created.
     */
    @Nullable
    protected abstract Object getRawValue(@NotNull final ComponentContext componentContext, @Nullable final TimeRange timeRange) throws RuntimeValueException;
}

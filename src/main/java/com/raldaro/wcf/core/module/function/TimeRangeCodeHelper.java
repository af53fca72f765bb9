package com.raldaro.wcf.core.module.function;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.publicapi.code.FunctionInvocationException;

import java.util.Calendar;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Module code helper that carries the time range selected by the user
 * for the associated UI component
 */
public class TimeRangeCodeHelper extends ModuleCodeHelper<ComponentContext> {

    /**
     * Kept unresolved. Each caller turns it into a concrete range against the context timestamp
     * when needed.
     */
    protected final TimeRange timeRange;

    /**
     * Ctor
     * 
     * @param module
     *            module associated with component context of this helper
     * @param timeRange
     *            time range selected by the user
     * @param componentContext
     *            component context with which this helper is associated
     */
    public TimeRangeCodeHelper(@NotNull final Module module, @NotNull final TimeRange timeRange, @NotNull final ComponentContext componentContext) {
        super(module, componentContext);
        this.timeRange = timeRange;
    }

    @Nullable
    public Object invokeFunction(@NotNull final String functionId, final Object... arguments) throws FunctionInvocationException {
        // Functions receive the unresolved TimeRange, while queries receive it resolved to a
        // SpecificTimeRange.
        return invokeFunctionInternal(functionId, timeRange, arguments);
    }

    /**
     * Executes the query.
     * 
     * @param queryId
     *            fully qualified ID of the query to invoke
     * @param arguments
     *            arguments passed in as multiple arguments
     * @return the result of the query
     * @throws DataSourceException
     *             if the query invocation fails
     */
    @Nullable
    public List<?> invokeQuery(@NotNull final String queryId, final Object... arguments) throws DataSourceException {
        return invokeQueryInternal(queryId, getSpecificTimeRange(), arguments);
    }

    /**
     * Returns the current time range selected by the user
     * 
     * @return the specific time range for the existing component's context
     */
    @NotNull
    public SpecificTimeRange getSpecificTimeRange() {
        // Resolved against the component context's timestamp, not the current time. Every call
        // builds a new range object.
        return timeRange.createTimeRange(componentContext.getTimestamp());
    }
    /**
     * Returns the current time range selected by the user suitable for charts.
     * 
     * @return the specific time range for the existing component's context
     */
    @NotNull
    public SpecificTimeRange getSpecificTimeRangeForCharting() {
        // The charting variant is first derived from the timestamp and then resolved against that
        // same timestamp.
        return timeRange.getInstanceForCharting(componentContext.getTimestamp()).createTimeRange(componentContext.getTimestamp());
    }
    /**
     * Returns the timestamp of the component context
     * 
     * @return the timestamp of the component context
     */
    @NotNull
    public Calendar getTimestamp() {
        // This is the same timestamp the time range methods resolve against.
        return componentContext.getTimestamp();
    }

}

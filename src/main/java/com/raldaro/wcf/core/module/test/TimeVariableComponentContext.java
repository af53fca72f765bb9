/*
 * Wraps a component context so that its time range and timestamp can be replaced by a specific
 * time range, while everything else comes from DerivedComponentContext. Until setSpecificTimeRange
 * is called, both getters return the wrapped context's values captured at construction.
 */
package com.raldaro.wcf.core.module.test;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.timerange.CustomTimeRange;
import com.raldaro.wcf.core.util.component.DerivedComponentContext;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;

import java.util.Calendar;

import org.jetbrains.annotations.NotNull;

class TimeVariableComponentContext extends DerivedComponentContext {

    private TimeRange settableTimeRange;

    private Calendar settableTimestamp;

    protected TimeVariableComponentContext(@NotNull ComponentContext componentContext) {
        super(componentContext);
        settableTimeRange = componentContext.getTimeRange();
        settableTimestamp = componentContext.getTimestamp();
    }

    /**
     * Builds a CustomTimeRange from the start, end, granularity and max points, and a timestamp
     * calendar in this context's time zone and locale set to the range's timestamp.
     */
    void setSpecificTimeRange(@NotNull SpecificTimeRange specificTimeRange) {
        settableTimeRange = new CustomTimeRange(specificTimeRange.getStart(),
                specificTimeRange.getEnd(), specificTimeRange.getGranularity(),
                specificTimeRange.getMaxPoints());

        Calendar t = Calendar.getInstance(getTimeZone(), getUserLocale());
        t.clear();
        t.setTime(specificTimeRange.getTimestamp());
        settableTimestamp = t;
    }

    @NotNull
    @Override
    public TimeRange getTimeRange() {
        return settableTimeRange;
    }

    @NotNull
    @Override
    public Calendar getTimestamp() {
        return settableTimestamp;
    }
}

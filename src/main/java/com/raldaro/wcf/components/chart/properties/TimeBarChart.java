package com.raldaro.wcf.components.chart.properties;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.TimeRange;

/** A bar chart over time; its bars cover the time range the user selected. */
public interface TimeBarChart extends TimeChart, BarChart {
    TimeRange getSelectedTimeRange(ComponentContext componentContext);
}

package com.raldaro.wcf.components.chart.properties.highlow;

/** The width of the buckets of a high-low chart; auto picks it from the time range. */
public enum HighLowGranularity {
    auto, hour, day, workweek, week
}

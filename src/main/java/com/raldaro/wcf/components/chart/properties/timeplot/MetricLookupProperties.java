package com.raldaro.wcf.components.chart.properties.timeplot;

import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.data.wcfdo.DataObject;

/** What the series of one data set share when they are looked up: the renderer of their values and their unit group. */
public class MetricLookupProperties
{
    public DataRenderer metricRenderer;
    public DataObject unitGroup;
}

package com.raldaro.wcf.components.chart.properties.timeplot;

/**
 * Update handler of a time chart's "simpleMetricData": metrics of a single parent, so the chart's
 * labels don't name parents. CombinedMetricDataUpdate uses it for each of its entries.
 */
public class SimpleMetricDataUpdate extends MetricDataUpdate
{
    @Override
    protected boolean isMultiParent()
    {
        return false;
    }
}

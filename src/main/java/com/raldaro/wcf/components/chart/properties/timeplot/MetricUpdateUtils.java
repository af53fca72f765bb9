package com.raldaro.wcf.components.chart.properties.timeplot;

import com.raldaro.wcf.data.wcfdo.DataObject;

import java.util.List;

/** Helpers shared by the metric data updates of time charts. */
public final class MetricUpdateUtils
{
    private MetricUpdateUtils()
    {
    }

    /** The first metric of the list that is not null, or null when there is none. */
    public static DataObject findFirstNonNullMetric(List<DataObject> metrics)
    {
        if (metrics != null) {
            for (DataObject metric : metrics) {
                if (metric != null) {
                    return metric;
                }
            }
        }
        return null;
    }
}

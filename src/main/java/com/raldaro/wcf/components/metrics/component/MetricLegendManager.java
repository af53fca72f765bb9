package com.raldaro.wcf.components.metrics.component;

import com.raldaro.wcf.components.util.MetricPlus;

import java.util.List;

/**
 * Populates and draws the legend of a metrics chart in dependent mode, one entry per metric it
 * shows. The chart hands it to its legend as populator and renderer.
 */
public class MetricLegendManager {
    protected final MetricsChart chart;
    protected final List<MetricPlus> metrics;

    public MetricLegendManager(MetricsChart chart, List<MetricPlus> metrics) {
        this.chart = chart;
        this.metrics = metrics;
    }
}

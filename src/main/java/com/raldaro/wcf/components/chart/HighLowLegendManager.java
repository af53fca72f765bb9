package com.raldaro.wcf.components.chart;

/**
 * Populates and draws the legend of a high-low chart. The chart hands it to its legend as
 * populator and renderer.
 */
public class HighLowLegendManager {
    protected final HighLow chart;

    public HighLowLegendManager(HighLow chart) {
        this.chart = chart;
    }
}

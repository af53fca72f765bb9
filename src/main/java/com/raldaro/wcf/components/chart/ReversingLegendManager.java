package com.raldaro.wcf.components.chart;

/**
 * Populates and draws the legend of a bar chart, listing its series in the reverse order so that
 * they stand as the bars stack. The chart hands it to its legend as populator and renderer.
 */
public class ReversingLegendManager {
    protected final AbstractBaseChart chart;

    public ReversingLegendManager(AbstractBaseChart chart) {
        this.chart = chart;
    }
}

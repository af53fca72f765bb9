package com.raldaro.wcf.components.chart.properties;

/** A chart that draws bars, stacked or side by side, upright or lying. */
public interface BarChart extends BaseChart {
    boolean isStacking();

    void setStacking(boolean stacking);

    boolean getInvertAxes();

    void setInvertAxes(boolean invertAxes);

    /** Sets the space between the clusters of bars, in percent of a cluster. */
    void setGap(int gap);
}

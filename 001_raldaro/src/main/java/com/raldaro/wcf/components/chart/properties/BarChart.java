package com.raldaro.wcf.components.chart.properties;

/** A chart that draws bars, stacked or side by side, upright or lying. */
public interface BarChart extends BaseChart {
    boolean isStacking();

    void setStacking(boolean stacking);

    void setInvertAxes(boolean invertAxes);
}

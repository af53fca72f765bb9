/*
 * Adds line thickness, its resolved pixel value, and a multi-parent flag to a time chart for time
 * plots.
 */
package com.raldaro.wcf.components.chart.properties.timeplot;

import com.raldaro.wcf.components.chart.properties.LineThickness;
import com.raldaro.wcf.components.chart.properties.TimeChart;

public interface TimePlotChart extends TimeChart {

    int getActualLineThickness();

    void setLineThickness(LineThickness pixels);

    void setMultiParent(boolean multiParent);

    boolean isMultiParent();

}

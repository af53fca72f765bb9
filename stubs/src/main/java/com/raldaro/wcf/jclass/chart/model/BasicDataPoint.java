// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): a data point in public fields.
package com.raldaro.wcf.jclass.chart.model;

public class BasicDataPoint implements DataPoint {
    public Object xValue;
    public Object yValue;
    public Object seriesId;
    public String seriesLabel;

    public Object getXValue() { return xValue; }
    public Object getYValue() { return yValue; }
    public Object getSeriesId() { return seriesId; }
    public String getSeriesLabel() { return seriesLabel; }
}

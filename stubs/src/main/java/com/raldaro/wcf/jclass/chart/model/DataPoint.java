// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): one point handed to a chart: x, y, the series it belongs to and that series' label.
package com.raldaro.wcf.jclass.chart.model;

public interface DataPoint {
    Object getXValue();
    Object getYValue();
    Object getSeriesId();
    String getSeriesLabel();
}

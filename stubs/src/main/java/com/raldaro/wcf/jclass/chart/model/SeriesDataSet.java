// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): a data set whose points carry series ids with labels.
package com.raldaro.wcf.jclass.chart.model;

public interface SeriesDataSet {
    String getSeriesLabel(Object key);
}

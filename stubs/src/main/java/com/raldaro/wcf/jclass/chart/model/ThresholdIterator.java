// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): the thresholds of a data set (the data sets here have none).
package com.raldaro.wcf.jclass.chart.model;

public interface ThresholdIterator {
}

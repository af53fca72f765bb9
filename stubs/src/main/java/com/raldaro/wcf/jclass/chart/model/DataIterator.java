// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): hands out the points of a data set one by one.
package com.raldaro.wcf.jclass.chart.model;

public interface DataIterator {
    boolean hasMoreDataPoints();
    DataPoint getNextDataPoint() throws DataPointException;
}

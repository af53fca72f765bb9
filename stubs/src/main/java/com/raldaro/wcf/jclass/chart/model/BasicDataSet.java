// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): a named data set that a chart turns into a data view.
package com.raldaro.wcf.jclass.chart.model;

public interface BasicDataSet {
    String getName();
    int getChartType();
    DataIterator getDataIterator();
    /** A y value at which the chart leaves a hole, or null. */
    Number getHoleValue();
    DataOrder getDataOrder();
}

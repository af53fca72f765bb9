// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): a pie data set with its "other" slice.
package com.raldaro.wcf.jclass.chart.model;

public interface PieDataSet {
    String getOtherSliceLabel();
}

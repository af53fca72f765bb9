// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): a pie data set that gives each slice its fill style.
package com.raldaro.wcf.jclass.chart.model;

import com.raldaro.wcf.jclass.chart.JCFillStyle;

public interface PieStyleDataSet {
    JCFillStyle getFillStyle(Object key);
}

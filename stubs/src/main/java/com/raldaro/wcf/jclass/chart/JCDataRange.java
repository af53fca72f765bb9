// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): a range of indexes.
package com.raldaro.wcf.jclass.chart;

public class JCDataRange {
    public int min;
    public int max;

    public JCDataRange(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public boolean contains(double v) {
        return v >= min && v <= max;
    }
}

// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): the share of one pie slice.
package com.raldaro.wcf.jclass.chart;

public class PiePercent {
    public int index;
    public double pct;

    public PiePercent(int index, double pct) {
        this.index = index;
        this.pct = pct;
    }
}

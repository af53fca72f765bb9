// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): settings of an area chart.
package com.raldaro.wcf.jclass.chart;

public class JCAreaChartFormat {
    private int outlineStyle;

    /** 0 draws no outline, any other value outlines the area in its line style. */
    public int getOutlineStyle() { return outlineStyle; }
    public void setOutlineStyle(int outlineStyle) { this.outlineStyle = outlineStyle; }
}

// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): settings of a bar chart.
package com.raldaro.wcf.jclass.chart;

public class JCBarChartFormat {
    private int outlineStyle;
    private int clusterWidth = 80;

    /** 0 draws no outline, any other value outlines each bar in its line style. */
    public int getOutlineStyle() { return outlineStyle; }
    public void setOutlineStyle(int outlineStyle) { this.outlineStyle = outlineStyle; }
    /** The share of a category's width, in percent, that its bars take. */
    public int getClusterWidth() { return clusterWidth; }
    public void setClusterWidth(int clusterWidth) { this.clusterWidth = clusterWidth; }
}

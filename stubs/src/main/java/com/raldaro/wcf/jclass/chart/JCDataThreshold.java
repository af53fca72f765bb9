// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): per-point values of a series drawn in another style (Double.MAX_VALUE leaves a point out).
package com.raldaro.wcf.jclass.chart;

public class JCDataThreshold {
    private final double[] values;
    private final String label;
    private final JCChartStyle style;
    private final boolean visibleInLegend;
    private final boolean above;

    public JCDataThreshold(double[] values, String label, JCChartStyle style, boolean visibleInLegend, boolean above) {
        this.values = values;
        this.label = label;
        this.style = style;
        this.visibleInLegend = visibleInLegend;
        this.above = above;
    }

    public double[] getValues() { return values; }
    public String getLabel() { return label; }
    public JCChartStyle getStyle() { return style; }
    public boolean isVisibleInLegend() { return visibleInLegend; }
    public boolean isAbove() { return above; }
}

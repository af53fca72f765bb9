// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): an axis annotation at a value.
package com.raldaro.wcf.jclass.chart;

public class JCValueLabel {
    private final double value;
    private final ChartText chartText;

    public JCValueLabel(double value, ChartText chartText) {
        this.value = value;
        this.chartText = chartText;
    }

    public double getValue() { return value; }
    public ChartText getChartText() { return chartText; }
}

// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): settings of a plot (line) chart.
package com.raldaro.wcf.jclass.chart;

public class JCPlotChartFormat {
    private boolean generalPathPlotUsed;

    public boolean isGeneralPathPlotUsed() { return generalPathPlotUsed; }
    public void setGeneralPathPlotUsed(boolean b) { generalPathPlotUsed = b; }
}

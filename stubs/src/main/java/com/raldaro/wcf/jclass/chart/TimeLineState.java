// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): a state of a timeline chart: the y value of a point is the index of its state.
package com.raldaro.wcf.jclass.chart;

import java.util.ArrayList;
import java.util.List;

public class TimeLineState {
    private final ChartDataView dataView;
    private String label;
    private JCChartStyle chartStyle;
    private boolean visibleInLegend;
    private boolean stopState;
    private final List<JCDataRange> dataRanges = new ArrayList<JCDataRange>();

    public TimeLineState(ChartDataView dataView, String label, JCChartStyle chartStyle, boolean visibleInLegend) {
        this.dataView = dataView;
        this.label = label;
        this.chartStyle = chartStyle;
        this.visibleInLegend = visibleInLegend;
    }

    /** A stop state ends the interval before it and draws nothing. */
    public TimeLineState(ChartDataView dataView, String label, JCChartStyle chartStyle, boolean visibleInLegend,
            boolean stopState, List<JCDataRange> dataRanges) {
        this(dataView, label, chartStyle, visibleInLegend);
        this.stopState = stopState;
        if (dataRanges != null) {
            this.dataRanges.addAll(dataRanges);
        }
    }

    public ChartDataView getDataView() { return dataView; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public JCChartStyle getChartStyle() { return chartStyle; }
    public void setChartStyle(JCChartStyle chartStyle) { this.chartStyle = chartStyle; }
    public boolean isVisibleInLegend() { return visibleInLegend; }
    public void setVisibleInLegend(boolean b) { visibleInLegend = b; }
    public boolean isStopState() { return stopState; }
    public List<JCDataRange> getDataRanges() { return dataRanges; }
    public void addDataRange(JCDataRange range) { dataRanges.add(range); }
    public void removeAllDataRanges() { dataRanges.clear(); }
}

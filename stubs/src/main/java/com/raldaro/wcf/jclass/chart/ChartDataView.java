// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): a group of series drawn as one chart type against one x and one y axis, with its thresholds, markers and envelopes.
package com.raldaro.wcf.jclass.chart;

import com.raldaro.wcf.jclass.chart.data.JCDefaultDataSource;
import com.raldaro.wcf.jclass.util.ImageMapInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChartDataView {
    public static final int PLOT = 0;
    public static final int AREA = 8;
    public static final int BAR = 9;
    public static final int STACKING_BAR = 10;
    public static final int PIE = 11;
    public static final int STACKING_AREA = 12;
    public static final int TIMELINE = 13;

    private JCChart parent;
    private String name = "";
    private int chartType = PLOT;
    private final Map<Integer, Object> formats = new HashMap<Integer, Object>();
    private final List<ChartDataViewSeries> series = new ArrayList<ChartDataViewSeries>();
    private final List<JCThreshold> thresholds = new ArrayList<JCThreshold>();
    private final List<JCMarker> markers = new ArrayList<JCMarker>();
    private final List<JCEnvelope> envelopes = new ArrayList<JCEnvelope>();
    private List<TimeLineState> timeLineStates = new ArrayList<TimeLineState>();
    private JCAxis xAxis;
    private JCAxis yAxis;
    private JCChartStyle holeStyle;
    private ImageMapInfo imageMapInfo;
    private boolean inverted;
    private boolean visibleInLegend = true;
    private int pickFocus;
    private int pickTolerance = 4;
    private double yAxisDataMinHint;
    private boolean yAxisDataMinHintIsDefault = true;
    private double yAxisDataMaxHint = -Double.MAX_VALUE;

    public ChartDataView() {
    }

    public JCChart getParent() { return parent; }
    public void setParent(JCChart parent) { this.parent = parent; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getChartType() { return chartType; }
    public void setChartType(int chartType) { this.chartType = chartType; }

    /** The settings object of the view's chart type. */
    public Object getChartFormat() {
        return getChartFormat(chartType);
    }

    public Object getChartFormat(int type) {
        Object format = formats.get(type);
        if (format == null) {
            switch (type) {
                case AREA: case STACKING_AREA: format = new JCAreaChartFormat(); break;
                case BAR: case STACKING_BAR: format = new JCBarChartFormat(); break;
                case PIE: format = new JCPieChartFormat(); break;
                case TIMELINE: format = new JCTimeLineChartFormat(); break;
                default: format = new JCPlotChartFormat(); break;
            }
            formats.put(type, format);
        }
        return format;
    }

    public JCAxis getXAxis() {
        if (xAxis == null) {
            xAxis = parent != null ? parent.getChartArea().getXAxis(0) : new JCAxis(null, false, 0);
        }
        return xAxis;
    }

    public void setXAxis(JCAxis xAxis) { this.xAxis = xAxis; }

    public JCAxis getYAxis() {
        if (yAxis == null) {
            yAxis = parent != null ? parent.getChartArea().getYAxis(0) : new JCAxis(null, true, 0);
        }
        return yAxis;
    }

    public void setYAxis(JCAxis yAxis) { this.yAxis = yAxis; }

    public int getNumSeries() { return series.size(); }
    public List<ChartDataViewSeries> getSeries() { return series; }

    public ChartDataViewSeries getSeries(int i) {
        return i >= 0 && i < series.size() ? series.get(i) : null;
    }

    public JCChartStyle getChartStyle(int i) {
        ChartDataViewSeries s = getSeries(i);
        return s == null ? null : s.getStyle();
    }

    public void setChartStyle(int i, JCChartStyle style) {
        ChartDataViewSeries s = getSeries(i);
        if (s != null) {
            s.setStyle(style);
        }
    }

    public JCChartStyle getHoleStyle(int i) {
        if (holeStyle == null) {
            holeStyle = new JCChartStyle();
            holeStyle.setFillColor(java.awt.Color.lightGray);
            holeStyle.setLineColor(java.awt.Color.lightGray);
        }
        return holeStyle;
    }

    /** The x values of the first series, or none. */
    public double[] getXArrayCopy() {
        return series.isEmpty() ? new double[0] : series.get(0).getXArrayCopy();
    }

    /** Replaces the series by those of the data source, keeping the styles of series that stay. */
    public void setDataSource(JCDefaultDataSource source) {
        int n = source.getNumSeries();
        List<ChartDataViewSeries> old = new ArrayList<ChartDataViewSeries>(series);
        series.clear();
        for (int i = 0; i < n; i++) {
            JCChartStyle style = i < old.size() ? old.get(i).getStyle() : JCChartStyle.defaultFor(i);
            series.add(new ChartDataViewSeries(this, source.getX(i), source.getY(i), source.getSeriesLabel(i), style));
        }
        if (source.getName() != null) {
            name = source.getName();
        }
    }

    /** Sets the values of series i, adding the series when it is new. */
    void setSeriesData(int i, double[] x, double[] y, String label) {
        if (i < series.size()) {
            ChartDataViewSeries s = series.get(i);
            s.setValues(x, y);
            s.setLabel(label);
        } else {
            series.add(new ChartDataViewSeries(this, x, y, label, JCChartStyle.defaultFor(i)));
        }
    }

    void trimSeries(int n) {
        while (series.size() > n) {
            series.remove(series.size() - 1);
        }
    }

    public List<JCThreshold> getThresholds() { return thresholds; }
    public void addThreshold(int index, JCThreshold threshold) { thresholds.add(Math.min(index, thresholds.size()), threshold); }
    public List<JCMarker> getMarkers() { return markers; }
    public List<JCEnvelope> getEnvelopes() { return envelopes; }
    public List<TimeLineState> getTimeLineStates() { return timeLineStates; }
    public void setTimeLineStates(List<TimeLineState> states) { timeLineStates = states == null ? new ArrayList<TimeLineState>() : states; }
    public ImageMapInfo getImageMapInfo() { return imageMapInfo; }
    public void setImageMapInfo(ImageMapInfo info) { imageMapInfo = info; }
    public boolean isInverted() { return inverted; }
    public void setInverted(boolean inverted) { this.inverted = inverted; }
    public boolean getVisibleInLegend() { return visibleInLegend; }
    public void setVisibleInLegend(boolean b) { visibleInLegend = b; }
    public int getPickFocus() { return pickFocus; }
    public void setPickFocus(int pickFocus) { this.pickFocus = pickFocus; }
    public int getPickTolerance() { return pickTolerance; }
    public void setPickTolerance(int pickTolerance) { this.pickTolerance = pickTolerance; }
    public double getYAxisDataMinHint() { return yAxisDataMinHint; }
    public void setYAxisDataMinHint(double v) { yAxisDataMinHint = v; yAxisDataMinHintIsDefault = false; }
    public boolean getYAxisDataMinHintIsDefault() { return yAxisDataMinHintIsDefault; }
    public void setYAxisDataMinHintIsDefault(boolean b) { yAxisDataMinHintIsDefault = b; }
    /** The y axis reaches at least this value. */
    public void setYAxisDataMaxHint(double v) { yAxisDataMaxHint = v; }
    public double getYAxisDataMaxHint() { return yAxisDataMaxHint; }
}

// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): one series of a data view: its x and y values (Double.MAX_VALUE is a hole), label and style.
package com.raldaro.wcf.jclass.chart;

import com.raldaro.wcf.jclass.util.ImageMapInfo;
import java.util.ArrayList;
import java.util.List;

public class ChartDataViewSeries {
    private final ChartDataView parent;
    private double[] x;
    private double[] y;
    private String label;
    private JCChartStyle style;
    private ImageMapInfo legendImageMapInfo;
    private String trackLabel;
    private boolean visible = true;
    private boolean visibleInLegend = true;
    private final List<JCDataThreshold> dataThresholds = new ArrayList<JCDataThreshold>();

    public ChartDataViewSeries(ChartDataView parent, double[] x, double[] y, String label, JCChartStyle style) {
        this.parent = parent;
        this.x = x;
        this.y = y;
        this.label = label;
        this.style = style;
    }

    public ChartDataView getParent() { return parent; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public JCChartStyle getStyle() { return style; }
    public void setStyle(JCChartStyle style) { this.style = style; }
    public String getTrackLabel() { return trackLabel; }
    public void setTrackLabel(String trackLabel) { this.trackLabel = trackLabel; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public boolean getVisibleInLegend() { return visibleInLegend; }
    public void setVisibleInLegend(boolean b) { visibleInLegend = b; }
    public ImageMapInfo getLegendImageMapInfo() { return legendImageMapInfo; }
    public void setLegendImageMapInfo(ImageMapInfo info) { legendImageMapInfo = info; }

    public double getX(int i) { return i >= 0 && i < x.length ? x[i] : Double.MAX_VALUE; }
    public double getY(int i) { return i >= 0 && i < y.length ? y[i] : Double.MAX_VALUE; }
    public double[] getXArrayCopy() { return x.clone(); }
    public double[] getYArrayCopy() { return y.clone(); }
    /** The number of points. */
    public int maxIndex() { return Math.min(x.length, y.length); }
    public int maxXIndex() { return x.length; }
    public int maxYIndex() { return y.length; }

    void setValues(double[] x, double[] y) {
        this.x = x;
        this.y = y;
    }

    public void addDataThreshold(JCDataThreshold threshold) { dataThresholds.add(threshold); }
    public List<JCDataThreshold> getDataThresholds() { return dataThresholds; }
}

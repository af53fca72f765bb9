// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): settings of a pie chart: start angle, sort order and the "other" slice that gathers small slices.
package com.raldaro.wcf.jclass.chart;

import com.raldaro.wcf.jclass.util.ImageMapInfo;

public class JCPieChartFormat {
    private double startAngle;
    private int sortOrder;
    private int thresholdMethod;
    private double thresholdValue;
    private int minSlices;
    private String otherLabel = "Other";
    private JCChartStyle otherStyle = JCChartStyle.defaultFor(7);
    private ImageMapInfo otherLegendImageMapInfo;

    public double getStartAngle() { return startAngle; }
    public void setStartAngle(double startAngle) { this.startAngle = startAngle; }
    /** 0 keeps the data order, 1 sorts ascending, 2 descending. */
    public int getSortOrder() { return sortOrder; }
    public void setSortOrder(int sortOrder) { this.sortOrder = sortOrder; }
    /** 0 compares slices by percent of the total, any other value by their value. */
    public int getThresholdMethod() { return thresholdMethod; }
    public void setThresholdMethod(int thresholdMethod) { this.thresholdMethod = thresholdMethod; }
    public double getThresholdValue() { return thresholdValue; }
    public void setThresholdValue(double thresholdValue) { this.thresholdValue = thresholdValue; }
    public int getMinSlices() { return minSlices; }
    public void setMinSlices(int minSlices) { this.minSlices = minSlices; }
    public String getOtherLabel() { return otherLabel; }
    public void setOtherLabel(String otherLabel) { this.otherLabel = otherLabel; }
    public JCChartStyle getOtherStyle() { return otherStyle; }
    public void setOtherStyle(JCChartStyle otherStyle) { this.otherStyle = otherStyle; }
    public ImageMapInfo getOtherLegendImageMapInfo() { return otherLegendImageMapInfo; }
    public void setOtherLegendImageMapInfo(ImageMapInfo info) { otherLegendImageMapInfo = info; }
}

// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): a line across the plot at one value of an axis.
package com.raldaro.wcf.jclass.chart;

import com.raldaro.wcf.jclass.util.ImageMapInfo;

public class JCMarker {
    private String label;
    private double value = Double.NaN;
    private boolean associatedWithYAxis = true;
    private boolean includedInDataBounds;
    private JCLineStyle lineStyle = new JCLineStyle(1, java.awt.Color.darkGray, 1);
    private ChartDataView parent;
    private ImageMapInfo legendImageMapInfo;

    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public double getValue() { return value; }
    public void setValue(double value) { this.value = value; }
    public boolean isAssociatedWithYAxis() { return associatedWithYAxis; }
    public void setAssociatedWithYAxis(boolean b) { associatedWithYAxis = b; }
    public boolean isIncludedInDataBounds() { return includedInDataBounds; }
    public void setIncludedInDataBounds(boolean b) { includedInDataBounds = b; }
    public JCLineStyle getLineStyle() { return lineStyle; }
    public void setLineStyle(JCLineStyle lineStyle) { this.lineStyle = lineStyle; }
    public ChartDataView getParent() { return parent; }
    public void setParent(ChartDataView parent) { this.parent = parent; }
    public ImageMapInfo getLegendImageMapInfo() { return legendImageMapInfo; }
    public void setLegendImageMapInfo(ImageMapInfo info) { legendImageMapInfo = info; }
}

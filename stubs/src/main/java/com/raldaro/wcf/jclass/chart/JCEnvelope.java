// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): a band between two curves over the same x values.
package com.raldaro.wcf.jclass.chart;

import com.raldaro.wcf.jclass.util.ImageMapInfo;

public class JCEnvelope {
    private String label;
    private double[] xValues = new double[0];
    private double[] lowerValues = new double[0];
    private double[] upperValues = new double[0];
    private JCFillStyle fillStyle = new JCFillStyle(new java.awt.Color(128, 128, 128, 96), 1);
    private ImageMapInfo legendImageMapInfo;

    public JCEnvelope() {
    }

    public JCEnvelope(String label, double[] xValues, double[] lowerValues, double[] upperValues, JCFillStyle fillStyle) {
        this.label = label;
        this.xValues = xValues;
        this.lowerValues = lowerValues;
        this.upperValues = upperValues;
        if (fillStyle != null) {
            this.fillStyle = fillStyle;
        }
    }

    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public double[] getXValues() { return xValues; }
    public double[] getLowerValues() { return lowerValues; }
    public double[] getUpperValues() { return upperValues; }
    public JCFillStyle getFillStyle() { return fillStyle; }
    public ImageMapInfo getLegendImageMapInfo() { return legendImageMapInfo; }
    public void setLegendImageMapInfo(ImageMapInfo info) { legendImageMapInfo = info; }
}

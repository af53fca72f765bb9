// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): tick marks of a scale with their labels.
package com.raldaro.wcf.jclass.legacy.gauge;

import java.awt.Color;
import java.awt.Font;

public abstract class JCTick {
    private int precision;
    private boolean precisionUseDefault = true;
    private boolean automatic = true;
    private boolean drawLabels = true;
    private double innerExtent = 0.8;
    private double outerExtent = 0.9;
    private double labelExtent = 0.7;
    private double startValue;
    private double stopValue = 100;
    private Color tickColor = Color.black;
    private Font font = new Font("SansSerif", Font.PLAIN, 9);
    private JCLabelGenerator labelGenerator;

    public int getPrecision() { return precision; }
    public void setPrecision(int precision) { this.precision = precision; }
    public boolean getPrecisionUseDefault() { return precisionUseDefault; }
    public void setPrecisionUseDefault(boolean b) { precisionUseDefault = b; }
    /** Automatic ticks cut the whole scale in round steps; others run from the start to the stop value. */
    public boolean getAutomatic() { return automatic; }
    public void setAutomatic(boolean automatic) { this.automatic = automatic; }
    public boolean getDrawLabels() { return drawLabels; }
    public void setDrawLabels(boolean drawLabels) { this.drawLabels = drawLabels; }
    public double getInnerExtent() { return innerExtent; }
    public void setInnerExtent(double e) { innerExtent = e; }
    public double getOuterExtent() { return outerExtent; }
    public void setOuterExtent(double e) { outerExtent = e; }
    public double getLabelExtent() { return labelExtent; }
    public void setLabelExtent(double e) { labelExtent = e; }
    public double getStartValue() { return startValue; }
    public void setStartValue(double v) { startValue = v; }
    public double getStopValue() { return stopValue; }
    public void setStopValue(double v) { stopValue = v; }
    public Color getTickColor() { return tickColor; }
    public void setTickColor(Color c) { tickColor = c; }
    public Font getFont() { return font; }
    public void setFont(Font font) { this.font = font; }
    public JCLabelGenerator getLabelGenerator() { return labelGenerator; }
    public void setLabelGenerator(JCLabelGenerator generator) { labelGenerator = generator; }
}

// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): the needle of a circular gauge pointing at its value.
package com.raldaro.wcf.jclass.legacy.gauge;

import com.raldaro.wcf.jclass.util.style.JCFillStyle;
import java.awt.Color;

public class JCCircularNeedle {
    private double value;
    private int needleStyle = JCIndicatorStyle.TRIANGLE;
    private double needleWidth = 4;
    private double outerExtent = 0.8;
    private Color foreground = Color.black;
    private JCFillStyle fillStyle;

    public double getValue() { return value; }
    public void setValue(double value) { this.value = value; }
    public int getNeedleStyle() { return needleStyle; }
    public void setNeedleStyle(int style) { needleStyle = style; }
    public double getNeedleWidth() { return needleWidth; }
    public void setNeedleWidth(double width) { needleWidth = width; }
    public double getOuterExtent() { return outerExtent; }
    public void setOuterExtent(double e) { outerExtent = e; }
    public Color getForeground() { return foreground; }
    public void setForeground(Color c) { foreground = c; }
    public JCFillStyle getFillStyle() { return fillStyle; }
    public void setFillStyle(JCFillStyle fillStyle) { this.fillStyle = fillStyle; }

    /** The colour of the needle: its fill, or else its foreground. */
    public Color getColor() {
        return fillStyle != null && fillStyle.getColor() != null ? fillStyle.getColor() : foreground;
    }
}

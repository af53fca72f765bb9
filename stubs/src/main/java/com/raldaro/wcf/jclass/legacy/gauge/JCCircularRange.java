// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): a band of a circular scale between two values, filled in a style.
package com.raldaro.wcf.jclass.legacy.gauge;

import com.raldaro.wcf.jclass.util.style.JCFillStyle;
import java.awt.Color;

public class JCCircularRange {
    private final JCCircularScale scale;
    private double startValue;
    private double stopValue;
    private double innerExtent = 0.6;
    private double outerExtent = 0.8;
    private Color background = Color.lightGray;
    private JCFillStyle fillStyle;

    public JCCircularRange(JCCircularScale scale) {
        this.scale = scale;
    }

    public JCCircularScale getScale() { return scale; }
    public double getStartValue() { return startValue; }
    public void setStartValue(double v) { startValue = v; }
    public double getStopValue() { return stopValue; }
    public void setStopValue(double v) { stopValue = v; }
    public double getInnerExtent() { return innerExtent; }
    public void setInnerExtent(double e) { innerExtent = e; }
    public double getOuterExtent() { return outerExtent; }
    public void setOuterExtent(double e) { outerExtent = e; }
    public Color getBackground() { return background; }
    public void setBackground(Color background) { this.background = background; }
    public JCFillStyle getFillStyle() { return fillStyle; }
    public void setFillStyle(JCFillStyle fillStyle) { this.fillStyle = fillStyle; }
}

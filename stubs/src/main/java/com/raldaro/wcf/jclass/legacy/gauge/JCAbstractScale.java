// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): the value range of a gauge and the fill of its face.
package com.raldaro.wcf.jclass.legacy.gauge;

import com.raldaro.wcf.jclass.util.style.JCFillStyle;
import javax.swing.JComponent;

public abstract class JCAbstractScale extends JComponent {
    /** FORWARD puts the minimum at the start angle, BACKWARD at the stop angle. */
    public enum Direction { FORWARD, BACKWARD }

    private double min;
    private double max = 100;
    private Direction direction = Direction.FORWARD;
    private JCFillStyle fillStyle;
    private boolean paintCompleteBackground;

    public double getMin() { return min; }
    public void setMin(double min) { this.min = min; }
    public double getMax() { return max; }
    public void setMax(double max) { this.max = max; }
    public Direction getDirection() { return direction; }
    public void setDirection(Direction direction) { this.direction = direction; }
    public JCFillStyle getFillStyle() { return fillStyle; }
    public void setFillStyle(JCFillStyle fillStyle) { this.fillStyle = fillStyle; }
    public boolean getPaintCompleteBackground() { return paintCompleteBackground; }
    public void setPaintCompleteBackground(boolean b) { paintCompleteBackground = b; }
}

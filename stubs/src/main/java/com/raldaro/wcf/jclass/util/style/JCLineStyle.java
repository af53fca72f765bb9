// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): how a line is drawn (0 none, 1 solid, or a dash pattern).
package com.raldaro.wcf.jclass.util.style;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;

public class JCLineStyle implements Cloneable {
    public static final int NONE = 0;
    public static final int SOLID = 1;

    protected int width = 1;
    protected Color color = Color.black;
    protected int pattern = SOLID;
    protected float[] dashes;
    protected float[] legendDashes;

    public JCLineStyle() {
    }

    public JCLineStyle(int width, Color color, int pattern) {
        this.width = width;
        this.color = color;
        this.pattern = pattern;
    }

    public int getWidth() { return width; }
    public void setWidth(int width) { this.width = width; }
    public Color getColor() { return color; }
    public void setColor(Color color) { this.color = color; }
    public int getPattern() { return pattern; }

    public void setPattern(int pattern) {
        this.pattern = pattern;
        this.dashes = null;
        this.legendDashes = null;
    }

    /** A dash pattern for the chart and a shorter one for the legend. */
    public void setPattern(float[] dashes, float[] legendDashes) {
        this.pattern = SOLID + 1;
        this.dashes = dashes;
        this.legendDashes = legendDashes;
    }

    public Stroke getStroke(boolean legend) {
        float[] d = legend && legendDashes != null ? legendDashes : dashes;
        if (d == null || d.length == 0) {
            return new BasicStroke(Math.max(0, width));
        }
        return new BasicStroke(Math.max(0, width), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, d, 0f);
    }

    /** Sets colour and stroke on g; false when the line is not drawn. */
    public boolean apply(Graphics2D g, boolean legend) {
        if (pattern == NONE || width <= 0 || color == null) {
            return false;
        }
        g.setColor(color);
        g.setStroke(getStroke(legend));
        return true;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}

// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): how an area is filled (0 none, 1 solid, 2-10 hatches, 14 gradient).
package com.raldaro.wcf.jclass.util.style;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;

public class JCFillStyle implements Cloneable {
    public static final int NONE = 0;
    public static final int SOLID = 1;
    public static final int GRADIENT = 14;

    protected Color color = Color.gray;
    protected Color background;
    protected int pattern = SOLID;
    protected Color gradientStart;
    protected Color gradientEnd;
    protected int gradientDirection;

    public JCFillStyle() {
    }

    public JCFillStyle(Color color, int pattern) {
        this.color = color;
        this.pattern = pattern;
    }

    /** A gradient from the first colour to the second. */
    public JCFillStyle(Color start, Color end, int direction) {
        this.color = start;
        setGradientPaint(start, end, direction);
    }

    public Color getColor() { return color; }
    public void setColor(Color color) { this.color = color; }
    public Color getBackground() { return background; }
    public void setBackground(Color background) { this.background = background; }
    public int getPattern() { return pattern; }
    public void setPattern(int pattern) { this.pattern = pattern; }

    /** Direction 1 runs top to bottom, any other left to right. */
    public void setGradientPaint(Color start, Color end, int direction) {
        this.gradientStart = start;
        this.gradientEnd = end;
        this.gradientDirection = direction;
        this.pattern = GRADIENT;
    }

    /** Fills the shape in this style. */
    public void fill(Graphics2D g, Shape shape) {
        if (pattern == NONE || color == null) {
            return;
        }
        Rectangle r = shape.getBounds();
        if (pattern == GRADIENT && gradientStart != null && gradientEnd != null) {
            boolean vertical = gradientDirection == 1;
            g.setPaint(new GradientPaint(r.x, r.y, gradientStart,
                    vertical ? r.x : r.x + r.width, vertical ? r.y + r.height : r.y, gradientEnd));
            g.fill(shape);
            return;
        }
        if (pattern == SOLID || pattern == GRADIENT) {
            g.setColor(color);
            g.fill(shape);
            return;
        }
        if (background != null) {
            g.setColor(background);
            g.fill(shape);
        }
        Shape oldClip = g.getClip();
        Stroke oldStroke = g.getStroke();
        g.clip(shape);
        g.setColor(color);
        g.setStroke(new BasicStroke(1f));
        int step = 4 + (pattern % 3) * 2;
        for (int d = -r.height; d < r.width + r.height; d += step) {
            if (pattern % 2 == 0) {
                g.drawLine(r.x + d, r.y, r.x + d + r.height, r.y + r.height);
            } else {
                g.drawLine(r.x + d, r.y + r.height, r.x + d + r.height, r.y);
            }
        }
        g.setStroke(oldStroke);
        g.setClip(oldClip);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}

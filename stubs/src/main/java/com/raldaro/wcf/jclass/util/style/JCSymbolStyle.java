// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): the symbol drawn at each data point (0 none, 1 dot, 2 box, 3 triangle, 4 diamond, 5 star, 6 vertical line, 7 horizontal line, 8 cross, 9 circle, 10 square, 11 custom shape).
package com.raldaro.wcf.jclass.util.style;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;

public class JCSymbolStyle implements Cloneable {
    public static final int NONE = 0;
    public static final int CUSTOM = 11;

    protected int shape = 1;
    protected Color color = Color.black;
    protected int size = 6;
    protected JCShape customShape;

    public int getShape() { return shape; }
    public void setShape(int shape) { this.shape = shape; }
    public Color getColor() { return color; }
    public void setColor(Color color) { this.color = color; }
    public int getSize() { return size; }
    public void setSize(int size) { this.size = size; }
    public JCShape getCustomShape() { return customShape; }

    public void setCustomShape(JCShape customShape) {
        this.customShape = customShape;
        this.shape = CUSTOM;
    }

    /** Draws the symbol centred on x, y. */
    public void draw(Graphics2D g, int x, int y) {
        if (shape == CUSTOM && customShape != null) {
            customShape.draw(g, x, y);
            return;
        }
        if (shape == NONE || color == null || size <= 0) {
            return;
        }
        int h = Math.max(1, size / 2);
        g.setColor(color);
        switch (shape) {
            case 2: g.fillRect(x - h, y - h, 2 * h, 2 * h); break;
            case 3: g.fillPolygon(new Polygon(new int[] {x - h, x, x + h}, new int[] {y + h, y - h, y + h}, 3)); break;
            case 4: g.fillPolygon(new Polygon(new int[] {x - h, x, x + h, x}, new int[] {y, y - h, y, y + h}, 4)); break;
            case 5: g.drawLine(x - h, y, x + h, y); g.drawLine(x, y - h, x, y + h);
                    g.drawLine(x - h, y - h, x + h, y + h); g.drawLine(x - h, y + h, x + h, y - h); break;
            case 6: g.drawLine(x, y - h, x, y + h); break;
            case 7: g.drawLine(x - h, y, x + h, y); break;
            case 8: g.drawLine(x - h, y - h, x + h, y + h); g.drawLine(x - h, y + h, x + h, y - h); break;
            case 9: g.drawOval(x - h, y - h, 2 * h, 2 * h); break;
            case 10: g.drawRect(x - h, y - h, 2 * h, 2 * h); break;
            default: g.fillOval(x - h, y - h, 2 * h, 2 * h); break;
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}

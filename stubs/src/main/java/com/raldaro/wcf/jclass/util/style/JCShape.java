// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): a symbol shape drawn at a point.
package com.raldaro.wcf.jclass.util.style;

import java.awt.Graphics;

public class JCShape {
    protected int size = 6;

    public JCShape() {
    }

    public int getSize() { return size; }

    protected void resize(int newSize) {
        size = newSize;
    }

    public void draw(Graphics g, int x, int y) {
        g.fillRect(x - size / 2, y - size / 2, size, size);
    }

    public void draw(Graphics g, double x, double y) {
        draw(g, (int) Math.round(x), (int) Math.round(y));
    }
}

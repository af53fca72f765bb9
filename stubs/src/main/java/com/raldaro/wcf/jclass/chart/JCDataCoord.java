// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): a point in data coordinates.
package com.raldaro.wcf.jclass.chart;

public class JCDataCoord {
    public double x;
    public double y;

    public JCDataCoord(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() { return x; }
    public double getY() { return y; }
}

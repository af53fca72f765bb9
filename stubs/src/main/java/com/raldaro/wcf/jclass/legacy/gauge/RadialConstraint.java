// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): a place on a circular gauge given by a share of its radius and an angle (degrees, counter-clockwise from three o'clock).
package com.raldaro.wcf.jclass.legacy.gauge;

import java.awt.Point;

public class RadialConstraint extends GaugeConstraint {
    private final JCCircularGauge gauge;
    private final double extent;
    private final double angle;

    public RadialConstraint(JCCircularGauge gauge, double extent, double angle) {
        this.gauge = gauge;
        this.extent = extent;
        this.angle = angle;
    }

    public double getExtent() { return extent; }
    public double getAngle() { return angle; }

    @Override
    public Point getPosition() {
        return gauge.pointAt(extent, angle);
    }
}

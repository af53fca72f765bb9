// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): the scale of a circular gauge: an arc from a start to a stop angle (degrees, counter-clockwise from three o'clock).
package com.raldaro.wcf.jclass.legacy.gauge;

public class JCCircularScale extends JCAbstractScale {
    private final JCCircularGauge gauge;
    private double startAngle = 315;
    private double stopAngle = 225;

    public JCCircularScale(JCCircularGauge gauge) {
        this.gauge = gauge;
    }

    public JCCircularGauge getGauge() { return gauge; }
    public double getStartAngle() { return startAngle; }
    public void setStartAngle(double angle) { startAngle = angle; }
    public double getStopAngle() { return stopAngle; }
    public void setStopAngle(double angle) { stopAngle = angle; }

    /** The counter-clockwise sweep from the start to the stop angle. */
    public double getSweep() {
        double sweep = ((stopAngle - startAngle) % 360 + 360) % 360;
        return sweep == 0 ? 360 : sweep;
    }

    /** The angle at which a value lies. */
    public double angleOf(double value) {
        double span = getMax() - getMin();
        double f = span == 0 ? 0 : (value - getMin()) / span;
        f = Math.max(0, Math.min(1, f));
        return getDirection() == Direction.FORWARD ? startAngle + f * getSweep() : stopAngle - f * getSweep();
    }
}

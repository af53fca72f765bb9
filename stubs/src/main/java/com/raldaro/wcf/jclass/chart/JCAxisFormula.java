// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): an axis whose values follow another axis as value * multiplier + constant.
package com.raldaro.wcf.jclass.chart;

public class JCAxisFormula {
    private JCAxis originator;
    private double multiplier = 1.0;
    private double constant;

    public JCAxis getOriginator() { return originator; }
    public void setOriginator(JCAxis originator) { this.originator = originator; }
    public double getMultiplier() { return multiplier; }
    public void setMultiplier(double multiplier) { this.multiplier = multiplier; }
    public double getConstant() { return constant; }
    public void setConstant(double constant) { this.constant = constant; }
}

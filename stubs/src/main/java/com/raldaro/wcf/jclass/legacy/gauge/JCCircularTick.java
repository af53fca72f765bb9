// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): tick marks of a circular scale.
package com.raldaro.wcf.jclass.legacy.gauge;

public class JCCircularTick extends JCTick {
    private final JCCircularScale scale;

    public JCCircularTick(JCCircularScale scale) {
        this.scale = scale;
    }

    public JCCircularScale getScale() { return scale; }
}

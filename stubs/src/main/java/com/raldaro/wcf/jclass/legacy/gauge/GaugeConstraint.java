// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): where a component lies on a gauge.
package com.raldaro.wcf.jclass.legacy.gauge;

import java.awt.Point;

public abstract class GaugeConstraint {
    /** The point of the gauge area at which the component is centred. */
    public abstract Point getPosition();
}

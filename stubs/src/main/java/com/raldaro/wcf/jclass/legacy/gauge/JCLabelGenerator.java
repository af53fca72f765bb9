// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): makes the label of a tick value.
package com.raldaro.wcf.jclass.legacy.gauge;

import javax.swing.JComponent;

public interface JCLabelGenerator {
    JComponent makeLabel(JCTick tick, double value, GaugeConstraint constraint);
}

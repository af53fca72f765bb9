// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): needle shapes.
package com.raldaro.wcf.jclass.legacy.gauge;

public final class JCIndicatorStyle {
    public static final int LINE = 0;
    public static final int TRIANGLE = 1;

    private JCIndicatorStyle() {
    }
}

// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): the chart package's fill style.
package com.raldaro.wcf.jclass.chart;

import java.awt.Color;

public class JCFillStyle extends com.raldaro.wcf.jclass.util.style.JCFillStyle {
    public JCFillStyle() {
    }

    public JCFillStyle(Color color, int pattern) {
        super(color, pattern);
    }

    public JCFillStyle(Color start, Color end, int direction) {
        super(start, end, direction);
    }
}

// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): the chart package's line style.
package com.raldaro.wcf.jclass.chart;

import java.awt.Color;

public class JCLineStyle extends com.raldaro.wcf.jclass.util.style.JCLineStyle {
    public JCLineStyle() {
    }

    public JCLineStyle(int width, Color color, int pattern) {
        super(width, color, pattern);
    }
}

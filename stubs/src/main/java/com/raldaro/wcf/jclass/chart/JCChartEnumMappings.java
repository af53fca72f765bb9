// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): names of the horizontal alignments.
package com.raldaro.wcf.jclass.chart;

import javax.swing.SwingConstants;

public class JCChartEnumMappings {
    public static final String[] halign_strings = {"left", "center", "right"};
    public static final int[] halign_values = {SwingConstants.LEFT, SwingConstants.CENTER, SwingConstants.RIGHT};

    private JCChartEnumMappings() {
    }
}

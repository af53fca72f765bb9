package com.raldaro.wcf.components.chart;

import com.raldaro.wcf.jclass.chart.JCChartStyle;
import com.raldaro.wcf.portal.viewcomponents.CoopLayoutComponent;

import java.util.List;

/**
 * A chart laid out together with the other charts of its container: it tells when it is not
 * rendered (so the others need not wait for it), and whether it shares a legend and styles.
 */
public interface ChartCoopLayoutComponent extends CoopLayoutComponent {
    /** Marks the chart as not rendered (for example hidden by a maximized neighbour), which exempts it from the shared layout. */
    void markNotRenderedInCoopLayout(boolean notRenderedInCoopLayout);

    boolean hasCommonLegend();

    /** The styles of the common legend, or null when there is none. */
    List<JCChartStyle> getCommonStyles();
}

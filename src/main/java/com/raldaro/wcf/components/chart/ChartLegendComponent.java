package com.raldaro.wcf.components.chart;

import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.jclass.util.legend.JCLegend;

/**
 * A view that shows the legend of a chart apart from the chart (the chart's legend is
 * "external" and the chart is handed to this view through its context). AjaxChartLegend renders it.
 */
public interface ChartLegendComponent extends ViewComponent {
    /** The chart whose legend is shown, or null when none was handed on. */
    AbstractBaseChart getChart();

    JCLegend getLegend();
}

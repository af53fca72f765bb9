package com.raldaro.wcf.components.chart.properties;

/**
 * One series that a chart adds beside its configured metrics (BaseChart.generateExtraSeriesData);
 * the charts here add none.
 */
public class SeriesData {
}

package com.raldaro.wcf.components.chart.properties.highlow;

import com.raldaro.wcf.components.chart.properties.BaseChart;
import com.raldaro.wcf.components.chart.properties.LineThickness;

/** A high-low chart: the minimum, average and maximum of metrics in time buckets. */
public interface HighLowChart extends BaseChart {
    LineThickness getLineThickness();

    void setLineThickness(LineThickness lineThickness);

    int getActualLineThickness();

    void setGranularity(HighLowGranularity granularity);
}

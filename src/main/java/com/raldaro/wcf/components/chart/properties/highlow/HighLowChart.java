package com.raldaro.wcf.components.chart.properties.highlow;

import com.raldaro.wcf.components.chart.properties.BaseChart;
import com.raldaro.wcf.components.chart.properties.LineThickness;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;

import java.util.Date;
import java.util.Locale;

/** A high-low chart: the minimum, average and maximum of metrics in time buckets. */
public interface HighLowChart extends BaseChart {
    LineThickness getLineThickness();

    void setLineThickness(LineThickness lineThickness);

    int getActualLineThickness();

    void setGranularity(HighLowGranularity granularity);

    /** The time range cut into the chart's buckets. */
    TimeRange getBucketTimeRange();

    SpecificTimeRange getSpecificBucketTimeRange();

    /** The label of the bucket that starts at the time. */
    String constructBucketTimeLabel(Date time, long bucketGranularity, Locale locale);
}

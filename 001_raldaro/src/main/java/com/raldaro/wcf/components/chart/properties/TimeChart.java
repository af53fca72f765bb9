package com.raldaro.wcf.components.chart.properties;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.jclass.chart.model.impl.DefaultDataModel;

/** A chart over time (time plot, time bar): what the metric data updates set and read on it. */
public interface TimeChart extends BaseChart, SupportsTimeRange {
    DataTime getDataTime();

    boolean isMetricHidden(DataObject metric);

    void setDataModel(DefaultDataModel dataModel);

    void setSummaryTable(boolean summaryTable);
}

package com.raldaro.wcf.components.chart.properties;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.jclass.chart.model.impl.DefaultDataModel;

import java.util.List;

/** A chart over time (time plot, time bar): what the metric data updates set and read on it. */
public interface TimeChart extends BaseChart, SupportsTimeRange {
    DataTime getDataTime();

    boolean isMetricHidden(DataObject metric);

    List<DataObject> getHiddenMetrics();

    void setDataModel(DefaultDataModel dataModel);

    void setSummaryTable(boolean summaryTable);
}

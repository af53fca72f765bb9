package com.raldaro.wcf.components.chart.properties;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.jclass.chart.model.impl.DefaultDataModel;

import java.util.List;

/** A chart over time (time plot, time bar): what the metric data updates set and read on it. */
public interface TimeChart extends BaseChart, SupportsTimeRange {
    DataTime getDataTime();

    boolean isAdjustTimeAxis();

    boolean isIgnoreZeroSamples();

    boolean isMetricHidden(DataObject metric);

    void hideMetrics(List<DataObject> metrics);

    void clearHiddenMetrics();

    void setDataModel(DefaultDataModel dataModel);

    void setSummaryTable(boolean summaryTable);

    void unsetEnvelopes();

    void unsetIntentionallyBlankData();

    void unsetThresholds();

    void updateChartStyle(ComponentContext context);
}

package com.raldaro.wcf.components.chart;

import com.raldaro.wcf.components.chart.properties.DataTime;
import com.raldaro.wcf.components.chart.properties.TimeChart;

/**
 * A chart over time (a time bar, a time plot): beside the base chart, where within its interval
 * each value is drawn (dataTime) and whether a summary table goes with the chart.
 */
public abstract class AbstractTimeChart extends AbstractBaseChart implements TimeChart {
    /** Where within its interval a value is drawn: at its start, its middle or its end. */
    protected DataTime dataTime = DataTime.midpoint;
    protected boolean summaryTable;

    protected AbstractTimeChart(AbstractChartComponent viewComponent) {
        super(viewComponent);
    }

    protected AbstractTimeChart(AbstractChartComponent viewComponent, boolean usedInPortlet) {
        super(viewComponent, usedInPortlet);
    }

    @Override
    public DataTime getDataTime() {
        return dataTime;
    }

    public void setDataTime(DataTime dataTime) {
        this.dataTime = dataTime;
    }

    @Override
    public void setSummaryTable(boolean summaryTable) {
        this.summaryTable = summaryTable;
    }

    public boolean isSummaryTable() {
        return summaryTable;
    }
}

package com.raldaro.wcf.components.chart;

import com.raldaro.wcf.components.chart.metadata.DataIndexMetaData;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.jclass.chart.ChartDataView;
import com.raldaro.wcf.portal.Container;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The ajax delegate of a chart over time: beside the chart's actions (zoom, time range, selection),
 * it keeps, for the customizer and the export, the metrics of each data view of the chart as last
 * rendered.
 */
public class BaseTimeAjaxChart<T extends AbstractTimeChartComponent> extends BaseAjaxChart<T> {
    /** For each data view of the chart, in order, its series that show a metric. */
    protected List<List<DataIndexMetaData>> seriesMetricsList = new ArrayList<List<DataIndexMetaData>>();

    public BaseTimeAjaxChart(@NotNull T viewComponent, @NotNull Container container) {
        super(viewComponent, container);
    }

    /** Whether the chart's configuration binds metrics in one of its metric data. */
    public boolean hasBoundMetrics() {
        ConfigDataObject config = viewComponent.getConfiguration();
        return config != null && !AbstractChartCustomLogic.findMetricBindings(config).isEmpty();
    }

    /** Whether the chart's configuration binds time line data. */
    public boolean hasBoundTimelineData() {
        ConfigDataObject config = viewComponent.getConfiguration();
        return config != null && config.getType().hasProperty("timelineData") && config.isSet("timelineData");
    }

    /** For each data view of the chart as last rendered, its series that show a metric (the export's metrics panel lists them). */
    public List<List<DataIndexMetaData>> getSeriesMetricsList() {
        AbstractBaseChart chart = viewComponent.getChart();
        if (chart == null) {
            return seriesMetricsList;
        }
        return createCurrentSeriesMetricList(chart);
    }

    /** For each data view of the chart, its series that show a metric, ordered by series. */
    @NotNull
    protected List<List<DataIndexMetaData>> createCurrentSeriesMetricList(@NotNull AbstractBaseChart chart) {
        List<List<DataIndexMetaData>> result = new ArrayList<List<DataIndexMetaData>>();
        for (ChartDataView dataView : chart.getDataView()) {
            List<DataIndexMetaData> series = new ArrayList<DataIndexMetaData>();
            List<DataIndexMetaData> metaData = chart.getMetaData().getSeriesDataIndexMap().get(dataView);
            if (metaData != null) {
                for (DataIndexMetaData meta : metaData) {
                    if (meta != null && meta.dataObject != null) {
                        series.add(meta);
                    }
                }
            }
            Collections.sort(series, new Comparator<DataIndexMetaData>() {
                @Override
                public int compare(DataIndexMetaData a, DataIndexMetaData b) {
                    return a.seriesIndex < b.seriesIndex ? -1 : a.seriesIndex == b.seriesIndex ? 0 : 1;
                }
            });
            result.add(series);
        }
        return result;
    }
}

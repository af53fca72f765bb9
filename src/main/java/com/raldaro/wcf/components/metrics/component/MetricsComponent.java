package com.raldaro.wcf.components.metrics.component;

import com.raldaro.wcf.components.chart.AbstractBaseChart;
import com.raldaro.wcf.components.chart.AbstractTimeChartComponent;
import com.raldaro.wcf.components.chart.metadata.DataIndexMetaData;
import com.raldaro.wcf.components.util.MetricPlus;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.jclass.chart.ChartDataView;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The metrics chart view component (id "wcf.metrics.chart"): the metrics of its configuration drawn as a
 * {@link MetricsChart} in the chart type of its mode. With the cooperative layout the chart's legend lists
 * the metrics it was given; with the independent one it is laid out as a plain time chart. The metric last
 * selected in the chart is kept here.
 */
public class MetricsComponent extends AbstractTimeChartComponent {
    private static final Log LOG = LogFactory.getLog(MetricsComponent.class);

    static final String METRIC_SELECTION_ACTION = "metricSelection";

    @Nullable
    private DataObject selectedMetric;

    public MetricsComponent(@NotNull BaseViewComponent.Builder builder) {
        super(builder);
    }

    @Override
    protected AbstractBaseChart getNewChart() {
        return new MetricsChart(this);
    }

    /** Hands the chart the configured metrics and the layout before it is configured for a render. */
    @Override
    protected void initComponentContext(@NotNull ComponentContext componentContext) {
        super.initComponentContext(componentContext);
        MetricsChart metricsChart = (MetricsChart) getChart();
        ConfigDataObject config = getConfiguration();
        ConfigDataObject layout = config.getDataObject("layout");
        metricsChart.setIndependentMode(layout != null && "independent".equals(layout.getString("value")));
        metricsChart.setMetrics(createMetrics(componentContext, config));
    }

    /** The configured metrics, each runtime value evaluated to its metric or list of metrics. */
    @NotNull
    private static List<MetricPlus> createMetrics(@NotNull ComponentContext componentContext, @NotNull ConfigDataObject config) {
        List<MetricPlus> metrics = new ArrayList<MetricPlus>();
        for (Object configured : config.getList("metrics")) {
            Object value = configured;
            RuntimeValue source = null;
            if (configured instanceof RuntimeValue) {
                source = (RuntimeValue) configured;
                try {
                    value = source.getValue(componentContext);
                } catch (RuntimeValueException e) {
                    LOG.warn("metric could not be evaluated: " + source, e);
                    continue;
                }
            }
            List<?> values = value instanceof List ? (List<?>) value : Collections.singletonList(value);
            for (Object metric : values) {
                if (metric instanceof DataObject) {
                    MetricPlus mp = new MetricPlus();
                    mp.setMetric((DataObject) metric);
                    mp.setSource(source);
                    metrics.add(mp);
                }
            }
        }
        return metrics;
    }

    /** The metric last selected in the chart, or null. */
    @Nullable
    public DataObject getSelectedMetric() {
        return selectedMetric;
    }

    @Override
    protected void putMetricDataInContext(View view, DataObject metricObject, DataIndexMetaData meta, String action, ChartDataView dataView,
                                          int seriesIndex, Context thisContext, boolean defaultDrilldown) {
        if (METRIC_SELECTION_ACTION.equals(action)) {
            selectedMetric = metricObject;
        }
        super.putMetricDataInContext(view, metricObject, meta, action, dataView, seriesIndex, thisContext, defaultDrilldown);
    }
}

package com.raldaro.wcf.components.chart;

import com.raldaro.wcf.components.chart.metadata.DataIndexMetaData;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A view of a chart over time. Its configured metrics are the metrics its chart shows, so a
 * selection of a metric that left the chart is dropped.
 */
public abstract class AbstractTimeChartComponent extends AbstractChartComponent {

    protected AbstractTimeChartComponent(@NotNull BaseViewComponent.Builder builder) {
        super(builder);
    }

    /** The metrics of the chart's series, each once, in the order of the series. */
    @Override
    protected List<DataObject> getConfiguredMetrics(ComponentContext componentContext) {
        List<DataObject> metrics = new ArrayList<DataObject>();
        AbstractBaseChart chart = getChart();
        if (chart == null) {
            return metrics;
        }
        for (List<DataIndexMetaData> series : chart.getMetaData().getSeriesDataIndexMap().values()) {
            for (DataIndexMetaData meta : series) {
                if (meta != null && meta.dataObject != null && !metrics.contains(meta.dataObject)) {
                    metrics.add(meta.dataObject);
                }
            }
        }
        return metrics;
    }
}

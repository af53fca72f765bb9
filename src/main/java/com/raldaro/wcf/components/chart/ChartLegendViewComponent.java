package com.raldaro.wcf.components.chart;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.DataException;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.jclass.util.legend.JCLegend;
import com.raldaro.wcf.portal.viewcomponents.AtomicViewComponent;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import org.jetbrains.annotations.NotNull;

/**
 * The legend view (id "wcf.chart.legend"): its property chart takes the chart that a chart view with an external
 * legend puts in the context under its generated key legendData. The chart is read when the view is rendered.
 */
public class ChartLegendViewComponent extends AtomicViewComponent implements ChartLegendComponent {

    public static final String CHART_PROPERTY_NAME = "chart";

    private AbstractBaseChart chart;

    public ChartLegendViewComponent(BaseViewComponent.Builder builder) {
        super(builder);
    }

    @Override
    public boolean isDataAvailable(@NotNull ComponentContext componentContext) throws DataException {
        Object value = PropertyAccessor.getDataPoint(componentContext, getConfiguration(), CHART_PROPERTY_NAME).getValue(componentContext);
        chart = value instanceof AbstractBaseChart ? (AbstractBaseChart) value : null;
        return chart != null;
    }

    public AbstractBaseChart getChart() {
        return chart;
    }

    public JCLegend getLegend() {
        return chart == null ? null : chart.getLegend();
    }
}

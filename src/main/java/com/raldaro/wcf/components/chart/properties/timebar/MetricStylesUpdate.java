package com.raldaro.wcf.components.chart.properties.timebar;

import com.raldaro.wcf.components.chart.properties.BaseChart;
import com.raldaro.wcf.components.chart.properties.BaseUpdateHandler;
import com.raldaro.wcf.components.chart.properties.DataStyle;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigType;
import com.raldaro.wcf.jclass.chart.JCChartStyle;

/**
 * Makes the chart style of a configured style (colour, line and fill patterns, line thickness,
 * symbol, palette entry) for a bar or a metric of the chart.
 */
public class MetricStylesUpdate extends BaseUpdateHandler {

    /** @return the style (a JCChartStyle) the configured values give */
    @Override
    public Object update(ComponentContext componentContext, Object rootTarget, Object target, ConfigType dataType,
                         ConfigProperty dataProperty, ConfigDataObject dataObject, ConfigDataObject parentDataObject) {
        BaseChart chart = (BaseChart) rootTarget;
        JCChartStyle style = new JCChartStyle();
        new DataStyle(componentContext, dataObject, chart, timeRange).updateChartStyle(style, chart);
        return style;
    }
}

package com.raldaro.wcf.components.metrics.component;

import com.raldaro.wcf.components.portal.data.MetricsPortletEditor;
import com.raldaro.wcf.components.portal.data.MetricsPortletHelper;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.config.wcfdo.EnumConfigType;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Portlet helper for charts.
 */
public class MetricsChartPortletHelper implements MetricsPortletHelper {
    /**
     * Converts user-visible configuration into the chart component's configuration.
     * @param componentContext component context
     * @param mode mode of the (current) configuration
     * @param metrics list of metrics to show
     * @param options list of metric options
     * @param specific component-type specific configuration
     */
    @Override
    public void convertConfiguration(@NotNull ComponentContext componentContext,
                                     @NotNull String mode,
                                     @NotNull List<RuntimeValue> metrics,
                                     @NotNull List<ConfigDataObject> options,
                                     @NotNull ConfigDataObject specific) {
        // Metrics and their per-metric options are stored as given, in list order.
        specific.set("metrics", metrics);
        specific.set("metricProperties", options);

        // the chart type is set from the mode, after the other properties
        ConfigProperty typeProperty = specific.getType().getProperty("chartType");
        EnumConfigType componentTypeType = (EnumConfigType) typeProperty.getValueType();
        // The mode string is used directly as a chartType enum name. So the mode strings tested by
        // the editor, such as "plot", "area" and "stacking-area", must be names in that enum.
        specific.set(typeProperty, componentTypeType.getEnumDataObject(mode));
    }

    /**
     * Creates an editor for the component's configuration.
     * @param config stored component configuration
     * @param mode configuration mode
     * @param userModuleName The user module name
     * @return configuration editor
     */
    @Override
    @NotNull
    public MetricsPortletEditor createEditor(@NotNull ConfigDataObject config,
                                             @NotNull String mode,
                                             @NotNull String userModuleName) {
        // The editor receives the same mode that picks the chartType. It uses that mode to decide
        // which rows to render.
        return new MetricsChartEditor(config, mode, userModuleName);
    }

    /**
     * Charts support multiple metrics, so this implementation returns {@code true}.
     * @return {@code true}
     */
    @Override
    public boolean supportsMultipleMetrics() {
        return true;
    }
}

/*
 * Gauge configuration for one bar, keeping the bar's own config object and a colour. Its range
 * comes from the bar's minimum and maximum properties, falling back to the inherited range lookup
 * when either is missing.
 */
package com.raldaro.wcf.components.gauge;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;

import java.awt.Color;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class BarGaugeConfig extends GaugeConfig {

    private static final Log LOG = LogFactory.getLog(BarGaugeConfig.class);

    private ConfigDataObject barConfig;
    private Color color;

    public ConfigDataObject getBarConfig() {
        return barConfig;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    @Override
    public boolean loadConfig(@NotNull ComponentContext componentContext, @NotNull ConfigDataObject config) {
        // Stored before delegating, so the bar config is already set while super.loadConfig runs.
        this.barConfig = config;
        return super.loadConfig(componentContext, config);
    }

    @Override
    protected void findMinMax(ComponentContext componentContext, ConfigDataObject config) {
        // Publishing the metric as "metric" first lets the minimum and maximum expressions refer
        // to it.
        componentContext.getContext().put("metric", getMetric());

        try {
            Object minimum = PropertyAccessor.get(componentContext, config, "minimum");
            // Non-numeric results and evaluation errors leave min or max as they were.
            if (minimum instanceof Number) {
                min = (Number)minimum;
            }
        } catch (RuntimeValueException e) {
            LOG.warn("Error evaluating property: minimum", e);
        }
        try {
            Object maximum = PropertyAccessor.get(componentContext, config, "maximum");
            if (maximum instanceof Number) {
                max = (Number)maximum;
            }
        } catch (RuntimeValueException e) {
            LOG.warn("Error evaluating property: maximum", e);
        }
        // For example, a numeric minimum of 0 with a maximum that evaluates to text leaves max
        // null, so the inherited findMinMax runs.
        if (min == null || max == null) {
            super.findMinMax(componentContext, config);
        }
    }
}

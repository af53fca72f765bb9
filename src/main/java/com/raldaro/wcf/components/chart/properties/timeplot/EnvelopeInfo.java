package com.raldaro.wcf.components.chart.properties.timeplot;

import com.raldaro.wcf.core.component.theme.ThemeObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;

/**
 * An envelope around a metric's line: the range it spans ("min-max" or "stddev" and so on),
 * scaled by a multiplier, with its label and the series it belongs to.
 */
public class EnvelopeInfo extends ThresholdInfo
{
    private String range;
    private double multiplier = 1.0;
    private Object labelConfig;
    private ConfigDataObject config;
    private ThemeObject metricPaletteEntry;

    public String getRange()
    {
        return range;
    }

    public void setRange(String range)
    {
        this.range = range;
    }

    public double getMultiplier()
    {
        return multiplier;
    }

    public void setMultiplier(double multiplier)
    {
        this.multiplier = multiplier;
    }

    public Object getLabelConfig()
    {
        return labelConfig;
    }

    public void setLabelConfig(Object labelConfig)
    {
        this.labelConfig = labelConfig;
    }

    public ConfigDataObject getConfig()
    {
        return config;
    }

    public void setConfig(ConfigDataObject config)
    {
        this.config = config;
    }

    public ThemeObject getMetricPaletteEntry()
    {
        return metricPaletteEntry;
    }

    public void setMetricPaletteEntry(ThemeObject metricPaletteEntry)
    {
        this.metricPaletteEntry = metricPaletteEntry;
    }
}

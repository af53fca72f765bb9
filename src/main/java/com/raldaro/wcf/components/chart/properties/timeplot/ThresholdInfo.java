package com.raldaro.wcf.components.chart.properties.timeplot;

import com.raldaro.wcf.data.wcfdo.DataObject;

/** A threshold band of a metric binding: the metric it belongs to, the unit its values are drawn in and the series it goes with. */
public class ThresholdInfo
{
    private DataObject metric;
    private DataObject conversionUnit;
    private int relatedSeriesIndex = -1;

    public DataObject getMetric()
    {
        return metric;
    }

    public void setMetric(DataObject metric)
    {
        this.metric = metric;
    }

    public DataObject getConversionUnit()
    {
        return conversionUnit;
    }

    public void setConversionUnit(DataObject conversionUnit)
    {
        this.conversionUnit = conversionUnit;
    }

    public int getRelatedSeriesIndex()
    {
        return relatedSeriesIndex;
    }

    public void setRelatedSeriesIndex(int relatedSeriesIndex)
    {
        this.relatedSeriesIndex = relatedSeriesIndex;
    }
}

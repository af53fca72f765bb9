package com.raldaro.wcf.components.chart.properties;

/** The data set of a bar chart over time: one series per metric, one bar per history slice. */
public class BarDataSetImpl extends DataSetImpl
{
    public BarDataSetImpl(int ctype)
    {
        super(ctype);
    }
}

package com.raldaro.wcf.components.chart.properties.timeplot;

/** The y axis one data set of a time chart is drawn against: its name, title and configured bounds. */
public class YAxisProperties
{
    public String yAxisName;
    public String label;
    /** Double.MAX_VALUE when not configured. */
    public double min = Double.MAX_VALUE;
    public double max = Double.MAX_VALUE;
    public boolean hide;
}

package com.raldaro.wcf.components.chart.properties;

/** The thickness of a chart's lines; automatic lets the chart choose from its size. */
public enum LineThickness {
    automatic, small, medium, large
}

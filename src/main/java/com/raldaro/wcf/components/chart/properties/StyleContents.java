package com.raldaro.wcf.components.chart.properties;

/** What part of a chart style a palette entry colours. */
public class StyleContents {
    /** fill colours areas and bars; line colours the lines of a plot. */
    public enum StyleType {
        fill, line
    }
}

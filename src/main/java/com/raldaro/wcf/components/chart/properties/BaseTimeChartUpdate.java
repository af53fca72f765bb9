package com.raldaro.wcf.components.chart.properties;

/**
 * The update of the properties of a chart over time that the pre-render updates leave: the
 * subclass names those properties as unsupported, and the base handler applies the rest
 * (data, styles, axes) through the handlers their types name.
 */
public class BaseTimeChartUpdate extends BaseUpdateHandler {

    protected BaseTimeChartUpdate(boolean processChildNodes, boolean processOnlySupportedProperties,
                                  boolean dontProcessUnsupportedProperties) {
        super(processChildNodes, processOnlySupportedProperties, dontProcessUnsupportedProperties);
    }
}

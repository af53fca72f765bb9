/*
 * Defines six fixed named choices as constants, with no fields or methods.
 */
package com.raldaro.wcf.components.chart.properties;

public enum BoundsMethod {
    automatic,
    calibrated,
    data,
    period,
    unit,
    dataAndCalibrated
}

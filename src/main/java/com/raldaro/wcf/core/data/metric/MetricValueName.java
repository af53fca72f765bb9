/*
 * Selects which history value a metric line plots; minMax picks per item.
 */
package com.raldaro.wcf.core.data.metric;

public enum MetricValueName
{
    average,
    min,
    max,
    minMax
}

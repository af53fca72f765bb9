/*
 * Names the ways timeline labels can be chosen, from automatic to none.
 */
package com.raldaro.wcf.components.chart.properties.timeplot;

public enum TimelineLabelMode {
   automatic, none, group, objectChart, objectAxis, value
}

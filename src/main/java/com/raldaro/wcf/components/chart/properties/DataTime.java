package com.raldaro.wcf.components.chart.properties;

/**
 * Enum of values for the time associated with a data point or all data points
 * in a dataset.
 */
public enum DataTime {
  /**
   * Constant names are lowercase. Renaming them changes the strings that name() and valueOf() use.
   */
  start,
  midpoint,
  end
}

/*
 * Keeps, alongside the start and end points handed to the JCThreshold base, a second pair of point
 * arrays set separately through setUnconvertedValues; both stay null until that call. The
 * whole-array getters return the stored arrays, and the per-index getters return one point or
 * null.
 */
package com.raldaro.wcf.components.chart.properties;

import com.raldaro.wcf.jclass.chart.JCFillStyle;
import com.raldaro.wcf.jclass.chart.JCLineStyle;
import com.raldaro.wcf.jclass.chart.JCThreshold;

import java.awt.geom.Point2D;

/**
 * Extended Threshold to hold unconverted threshold values.
 */
public class ExtendedThreshold extends JCThreshold {
  /**
   * setUnconvertedValues stores the caller's arrays by reference, so later changes to those arrays
   * show through these fields.
   */
  protected Point2D.Double[] unconvertedStartValues;
  protected Point2D.Double[] unconvertedEndValues;

  /**
   * Constructor.
   */
  public ExtendedThreshold(String label, Point2D.Double[] startValues, Point2D.Double[] endValues, int limitType, boolean associatedWithYAxis, JCFillStyle fillStyle, JCLineStyle startLineStyle,
                           JCLineStyle endLineStyle, boolean visibleInLegend) {
    super(label, startValues, endValues, limitType, associatedWithYAxis, fillStyle, startLineStyle, endLineStyle, visibleInLegend);
  }

  public void setUnconvertedValues(Point2D.Double[] startValues, Point2D.Double[] endValues) {
    this.unconvertedStartValues = startValues;
    this.unconvertedEndValues = endValues;
  }

  public Point2D.Double[] getUnconvertedStartValues() {
    return this.unconvertedStartValues;
  }

  public Point2D.Double getUnconvertedStartValue(int index) {
    return getValueFromArray(this.unconvertedStartValues, index);
  }

  public Point2D.Double[] getUnconvertedEndValues() {
    return this.unconvertedEndValues;
  }

  public Point2D.Double getUnconvertedEndValue(int index) {
    return getValueFromArray(this.unconvertedEndValues, index);
  }

  /**
   * A null array, a negative index or an index at or past the length gives null instead of an
   * exception; with length 3, index 3 returns null.
   */
  private static Point2D.Double getValueFromArray(Point2D.Double[] values, int index) {
    if (values != null && index >= 0 && index < values.length) {
      return values[index];
    }
    return null;
  }
}

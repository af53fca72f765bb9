package com.raldaro.wcf.datasource.units;

import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * Represents a lower or upper bound of a unit of measure.
 */
public class Bound
{
  /**
   * The boundary value
   */
  private double value;

  /**
   * True if the bound value should be excluded from the range of values that this unit supports. Otherwise set to false.
   */
  private boolean exclusive;

  /**
   * Leaves value at 0.0 and exclusive false until they are set or read from the binding.
   */
  public Bound() {
  }

  public Bound(double value, boolean isExclusive) {
    this.value = value;
    exclusive = isExclusive;
  }

  public boolean isExclusive()
  {
    return exclusive;
  }

  public void setExclusive(boolean exclusive)
  {
    this.exclusive = exclusive;
  }

  public double getValue()
  {
    return value;
  }

  public void setValue(double value)
  {
    this.value = value;
  }

  public static Bound JiBX_unit_binding_newinstance_1_0
   (Bound bound
   ,UnmarshallingContext ctx
   ) throws JiBXException {
    // Creates a Bound only when none is supplied, so an existing instance can be refilled.
    if(bound == null) {
      bound = new Bound();
    }
    return bound;
  }

  public static Bound JiBX_unit_binding_unmarshalAttr_1_0
   (Bound bound
   ,UnmarshallingContext ctx
   ) throws JiBXException {
    ctx.pushTrackedObject(bound);
    // Both attributes are read without defaults, so an element missing either one fails with a
    // JiBXException.
    bound.value = ctx.attributeDouble(null , "value");
    bound.exclusive = ctx.attributeBoolean(null , "exclusive");
    ctx.popObject();
    return bound;
  }
}

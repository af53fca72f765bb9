package com.raldaro.wcf.datasource.units;

import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * Represents the conversion method for transforming a value of one unit into an equivalent value of another unit.
 */
public class UnitConversion implements IUnmarshallable
{
  /**
   * The name of the unit for creating similar measures.
   */
  protected String targetUnitName;

  /**
   * The method to apply to the source unit in order to generate a similar measure in the target unit.
   */
   protected String conversionMethodName;

  public static final String JiBX_bindingList = "|com.raldaro.wcf.datasource.units.JiBX_unit_bindingFactory|";

  /**
   * Both names stay null until unmarshalled, since no constructor or setter assigns them.
   */
  public String getTargetUnitName() {
    return targetUnitName;
  }

  public String getConversionMethodName() {
    return conversionMethodName;
  }

  public static UnitConversion JiBX_unit_binding_newinstance_1_0
   (UnitConversion conversion
   ,UnmarshallingContext ctx
   ) throws JiBXException {
    // Creates an instance only when none is supplied, so an existing one can be refilled.
    if(conversion == null) { conversion = new UnitConversion(); } return conversion;
  }

  public static UnitConversion JiBX_unit_binding_unmarshalAttr_1_0
   (UnitConversion conversion
   ,UnmarshallingContext ctx
   ) throws JiBXException {
    ctx.pushTrackedObject(conversion);
    // Both target and method are read without defaults, so a missing attribute fails the
    // unmarshal.
    conversion.targetUnitName = ctx.attributeText(null , "target");
    conversion.conversionMethodName = ctx.attributeText(null , "method");

    ctx.popObject();
    return conversion;
  }

  public String JiBX_className() {
    return "com.raldaro.wcf.datasource.units.UnitConversion";
  }

  /**
   * Delegates to the unmarshaller registered under this class name, which must match JiBX_getName.
   */
  public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
    ctx.getUnmarshaller("com.raldaro.wcf.datasource.units.UnitConversion").unmarshal(this, ctx);
  }

  @Override
  public String JiBX_getName() {
    return "com.raldaro.wcf.datasource.units.UnitConversion";
  }
}

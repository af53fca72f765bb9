/*
 * Reads a conversion element into a UnitConversion for the JiBX runtime. isPresent checks whether
 * the parser is on that element, and unmarshal fills the given or a new object from the target and
 * method attributes only.
 */
package com.raldaro.wcf.datasource.units;

import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_unit_bindingUnitConversion_access implements IUnmarshaller
 {
  public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
    return ctx.isAt(null , "conversion");
  }

  public final Object unmarshal(Object obj,
   IUnmarshallingContext octx) throws JiBXException {
    UnmarshallingContext ctx = (UnmarshallingContext)octx;
    com.raldaro.wcf.datasource.units.UnitConversion result = (com.raldaro.wcf.datasource.units.UnitConversion) obj;
    result = com.raldaro.wcf.datasource.units.UnitConversion.JiBX_unit_binding_newinstance_1_0(result, ctx);
    com.raldaro.wcf.datasource.units.UnitConversion conversion = (com.raldaro.wcf.datasource.units.UnitConversion) result;
    ctx.parseToStartTag(null , "conversion");
    result = com.raldaro.wcf.datasource.units.UnitConversion.JiBX_unit_binding_unmarshalAttr_1_0(conversion,ctx);
    ctx.parsePastStartTag(null , "conversion");
    // A conversion has no child content, so the parser moves straight from the start tag past the
    // matching end tag.
    ctx.parsePastCurrentEndTag(null , "conversion");
    return (com.raldaro.wcf.datasource.units.UnitConversion)result;
  }

}

/*
 * Reads a unit element into a Unit for the JiBX runtime. The steps run in the order Unit's binding
 * methods need: supply the instance, read attributes at the start tag, read bounds and conversions
 * inside the element, then move past the end tag.
 */
package com.raldaro.wcf.datasource.units;

import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_unit_bindingUnit_access implements IUnmarshaller
 {
  public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
    return ctx.isAt(null , "unit");
  }

  public final Object unmarshal(Object obj,
   IUnmarshallingContext octx) throws JiBXException {
    UnmarshallingContext ctx = (UnmarshallingContext)octx;
    com.raldaro.wcf.datasource.units.Unit result = (com.raldaro.wcf.datasource.units.Unit) obj;
    // Reuses obj when the caller passes a Unit to fill in place; null yields a new Unit.
    result = com.raldaro.wcf.datasource.units.Unit.JiBX_unit_binding_newinstance_2_0(result, ctx);
    com.raldaro.wcf.datasource.units.Unit unit = (com.raldaro.wcf.datasource.units.Unit) result;
    ctx.parseToStartTag(null , "unit");
    result = com.raldaro.wcf.datasource.units.Unit.JiBX_unit_binding_unmarshalAttr_2_0(unit,ctx);
    ctx.parsePastStartTag(null , "unit");
    // Bounds and conversions are read here, after the parser has moved past the start tag into the
    // element's content.
    result = com.raldaro.wcf.datasource.units.Unit.JiBX_unit_binding_unmarshal_2_0(result,ctx);
    ctx.parsePastCurrentEndTag(null , "unit");
    return (com.raldaro.wcf.datasource.units.Unit)result;
  }

}

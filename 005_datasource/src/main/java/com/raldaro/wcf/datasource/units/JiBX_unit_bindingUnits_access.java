/*
 * Reads a unit-definition element into a Units object for the JiBX runtime. isPresent checks the
 * current element name, and unmarshal fills the given or a new Units from the element's attributes
 * and then its children. It finishes with the parser past the end tag.
 */
package com.raldaro.wcf.datasource.units;

import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_unit_bindingUnits_access implements IUnmarshaller
 {
  public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
    return ctx.isAt(null , "unit-definition");
  }

  public final Object unmarshal(Object obj,
   IUnmarshallingContext octx) throws JiBXException {
    UnmarshallingContext ctx = (UnmarshallingContext)octx;
    com.raldaro.wcf.datasource.units.Units result = (com.raldaro.wcf.datasource.units.Units) obj;
    result = com.raldaro.wcf.datasource.units.Units.JiBX_unit_binding_newinstance_1_0(result, ctx);
    com.raldaro.wcf.datasource.units.Units units = (com.raldaro.wcf.datasource.units.Units) result;
    ctx.parseToStartTag(null , "unit-definition");
    // Attributes are only available at the start tag, so they are read before the parser moves
    // into the element's content.
    result = com.raldaro.wcf.datasource.units.Units.JiBX_unit_binding_unmarshalAttr_1_0(units,ctx);
    ctx.parsePastStartTag(null , "unit-definition");
    result = com.raldaro.wcf.datasource.units.Units.JiBX_unit_binding_unmarshal_1_0(result,ctx);
    ctx.parsePastCurrentEndTag(null , "unit-definition");
    return (com.raldaro.wcf.datasource.units.Units)result;
  }

}

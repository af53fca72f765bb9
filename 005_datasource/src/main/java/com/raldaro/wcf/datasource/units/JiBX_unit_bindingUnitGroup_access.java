/*
 * Reads a unit-group element into a UnitGroup for the JiBX runtime. isPresent tests whether the
 * parser is on that element, and unmarshal fills an existing or new UnitGroup from its attributes
 * and then its child content. It leaves the parser just past the closing tag.
 */
package com.raldaro.wcf.datasource.units;

import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_unit_bindingUnitGroup_access implements IUnmarshaller
 {
  public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
    return ctx.isAt(null , "unit-group");
  }

  public final Object unmarshal(Object obj,
   IUnmarshallingContext octx) throws JiBXException {
    UnmarshallingContext ctx = (UnmarshallingContext)octx;
    com.raldaro.wcf.datasource.units.UnitGroup result = (com.raldaro.wcf.datasource.units.UnitGroup) obj;
    // The possibly null obj is handed to UnitGroup's factory method to get the object that the
    // later steps fill.
    result = com.raldaro.wcf.datasource.units.UnitGroup.JiBX_unit_binding_newinstance_1_0(result, ctx);
    com.raldaro.wcf.datasource.units.UnitGroup group = (com.raldaro.wcf.datasource.units.UnitGroup) result;
    ctx.parseToStartTag(null , "unit-group");
    // Attributes are read while the parser is still on the start tag, so this call must come
    // before parsePastStartTag.
    result = com.raldaro.wcf.datasource.units.UnitGroup.JiBX_unit_binding_unmarshalAttr_1_0(group,ctx);
    ctx.parsePastStartTag(null , "unit-group");
    result = com.raldaro.wcf.datasource.units.UnitGroup.JiBX_unit_binding_unmarshal_1_0(result,ctx);
    ctx.parsePastCurrentEndTag(null , "unit-group");
    return (com.raldaro.wcf.datasource.units.UnitGroup)result;
  }

}

/*
 * Unmarshals one unit-definition XML element into a Units object through JiBX. isPresent checks
 * whether the parser is at that element, and unmarshal reads the attributes, then the child
 * content, then the end tag. The steps must run in this order because each parse call advances the
 * shared parser.
 */
package com.raldaro.wcf.datasource.units;

import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_unit_bindingUnits_access implements IUnmarshaller {
  public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
    return ictx.isAt(null, "unit-definition");
  }

  public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
    Units inst = (Units)obj;
    // With no existing instance to fill, a fresh Units object is created first.
    if (inst == null) {
      inst = Units.JiBX_unit_binding_newinstance_2_0(inst, (UnmarshallingContext)ictx);
    }
    ((UnmarshallingContext)ictx).parseToStartTag(null, "unit-definition");
    inst = Units.JiBX_unit_binding_unmarshalAttr_2_0(inst, (UnmarshallingContext)ictx);
    ((UnmarshallingContext)ictx).parsePastStartTag(null, "unit-definition");
    inst = Units.JiBX_unit_binding_unmarshal_2_0(inst, (UnmarshallingContext)ictx);
    ((UnmarshallingContext)ictx).parsePastCurrentEndTag(null, "unit-definition");
    return inst;
  }
}

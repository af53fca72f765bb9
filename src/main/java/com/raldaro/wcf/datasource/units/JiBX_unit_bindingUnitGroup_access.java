/*
 * Unmarshals one unit-group XML element into a UnitGroup through JiBX. isPresent tests whether the
 * parser is at that element, and unmarshal reads the start-tag attributes, then the child content,
 * then the end tag. The order matters because each parse call moves the shared parser position
 * forward.
 */
package com.raldaro.wcf.datasource.units;

import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_unit_bindingUnitGroup_access implements IUnmarshaller {
  public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
    return ictx.isAt(null, "unit-group");
  }

  public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
    UnitGroup inst = (UnitGroup)obj;
    // A null target means the caller has no object to fill, so a new UnitGroup is made.
    if (inst == null) {
      inst = UnitGroup.JiBX_unit_binding_newinstance_2_0(inst, (UnmarshallingContext)ictx);
    }
    ((UnmarshallingContext)ictx).parseToStartTag(null, "unit-group");
    inst = UnitGroup.JiBX_unit_binding_unmarshalAttr_2_0(inst, (UnmarshallingContext)ictx);
    ((UnmarshallingContext)ictx).parsePastStartTag(null, "unit-group");
    inst = UnitGroup.JiBX_unit_binding_unmarshal_2_0(inst, (UnmarshallingContext)ictx);
    ((UnmarshallingContext)ictx).parsePastCurrentEndTag(null, "unit-group");
    return inst;
  }
}

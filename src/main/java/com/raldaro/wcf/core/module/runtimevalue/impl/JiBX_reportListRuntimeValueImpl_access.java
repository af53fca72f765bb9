/*
 * Handles the "list-rv" XML element for ListRuntimeValueImpl in the JiBX runtime: unmarshal builds
 * or refills an instance from the element, and marshal writes it back out under the same tag name.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_reportListRuntimeValueImpl_access implements IUnmarshaller,IMarshaller {
  public final boolean isExtension(String mapping) {
    return ((mapping.equals("com.raldaro.wcf.core.module.runtimevalue.impl.ListRuntimeValueImpl") || mapping.equals("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue")));
  }
  public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
    // Matches the element by its local name "list-rv", with a null namespace argument.
    return ctx.isAt(null,"list-rv");
  }
  public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
    UnmarshallingContext ctx = (UnmarshallingContext)ictx;
    ListRuntimeValueImpl newobj = (ListRuntimeValueImpl)obj;
    ListRuntimeValueImpl inst = (ListRuntimeValueImpl)newobj;
    // Afterwards newobj and inst name the same object, and inst is the one carried through the
    // hooks and returned.
    if (newobj == null) {
        newobj = inst = (ListRuntimeValueImpl)ListRuntimeValueImpl.JiBX_configTypes_newinstance_2_0(inst, ctx);
    }
    ctx.parseToStartTag(null,"list-rv");
    inst = ListRuntimeValueImpl.JiBX_configTypes_unmarshalAttr_2_0(inst, ctx);
    ctx.parsePastStartTag(null,"list-rv");
    // Child content is parsed between the start tag and the end tag, which is consumed next.
    inst = ListRuntimeValueImpl.JiBX_configTypes_unmarshal_2_0(inst, ctx);
    ctx.parsePastCurrentEndTag(null,"list-rv");
    return inst;
  }
  public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
    ictx.pushNamespaces("com.raldaro.wcf.core.util.JiBX_reportFactory");
    MarshallingContext ctx = (MarshallingContext)ictx;
    ListRuntimeValueImpl inst = (ListRuntimeValueImpl)obj;
    ctx.startTagAttributes(0,"list-rv");
    ListRuntimeValueImpl.JiBX_module_marshalAttr_2_0(inst, ctx);
    ctx.closeStartContent();
    // Writes child content between closeStartContent and endTag, in the same order that unmarshal
    // reads it.
    ListRuntimeValueImpl.JiBX_module_marshal_2_0(inst, ctx);
    ctx.endTag(0,"list-rv");
    ctx.popNamespaces();
  }
}

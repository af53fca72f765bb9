/*
 * Writes an IconRuntimeValueImpl as an "icon-rv" element and reads it back, using the JiBX
 * contexts for tag handling and static hooks on IconRuntimeValueImpl for the fields.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_reportIconRuntimeValueImpl_access implements IUnmarshaller,IMarshaller {
  public final boolean isExtension(String mapping) {
    // Plain equals on the mapping name gives true for IconRuntimeValueImpl and BaseRuntimeValue
    // and false for any other name.
    return ((mapping.equals("com.raldaro.wcf.core.module.runtimevalue.impl.IconRuntimeValueImpl") || mapping.equals("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue")));
  }
  public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
    return ctx.isAt(null,"icon-rv");
  }
  public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
    // The context is cast to the runtime implementation class, so any other IUnmarshallingContext
    // implementation fails with ClassCastException.
    UnmarshallingContext ctx = (UnmarshallingContext)ictx;
    IconRuntimeValueImpl newobj = (IconRuntimeValueImpl)obj;
    IconRuntimeValueImpl inst = (IconRuntimeValueImpl)newobj;
    if (newobj == null) {
        newobj = inst = (IconRuntimeValueImpl)IconRuntimeValueImpl.JiBX_configTypes_newinstance_3_0(inst, ctx);
    }
    // Moves to the "icon-rv" start tag, because the attribute hook depends on the parser being
    // there.
    ctx.parseToStartTag(null,"icon-rv");
    inst = IconRuntimeValueImpl.JiBX_configTypes_unmarshalAttr_3_0(inst, ctx);
    ctx.parsePastStartTag(null,"icon-rv");
    inst = IconRuntimeValueImpl.JiBX_configTypes_unmarshal_3_0(inst, ctx);
    ctx.parsePastCurrentEndTag(null,"icon-rv");
    return inst;
  }
  public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
    ictx.pushNamespaces("com.raldaro.wcf.core.util.JiBX_reportFactory");
    MarshallingContext ctx = (MarshallingContext)ictx;
    // The object must be an IconRuntimeValueImpl, or this cast throws ClassCastException before
    // any tag is written.
    IconRuntimeValueImpl inst = (IconRuntimeValueImpl)obj;
    ctx.startTagAttributes(0,"icon-rv");
    IconRuntimeValueImpl.JiBX_module_marshalAttr_3_0(inst, ctx);
    ctx.closeStartContent();
    IconRuntimeValueImpl.JiBX_module_marshal_3_0(inst, ctx);
    ctx.endTag(0,"icon-rv");
    ctx.popNamespaces();
  }
}

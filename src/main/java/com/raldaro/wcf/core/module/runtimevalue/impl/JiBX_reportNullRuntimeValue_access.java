/*
 * Reads and writes NullRuntimeValue as a "null-rv" element that carries attributes only: unmarshal
 * reads the attributes and consumes the end tag with no content step, and marshal writes a
 * self-closing tag.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_reportNullRuntimeValue_access implements IUnmarshaller,IMarshaller {
  public final boolean isExtension(String mapping) {
    // Also claims the BaseRuntimeValue mapping name, as the other runtime value handlers do.
    return ((mapping.equals("com.raldaro.wcf.core.module.runtimevalue.impl.NullRuntimeValue") || mapping.equals("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue")));
  }
  public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
    return ctx.isAt(null,"null-rv");
  }
  public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
    UnmarshallingContext ctx = (UnmarshallingContext)ictx;
    NullRuntimeValue newobj = (NullRuntimeValue)obj;
    NullRuntimeValue inst = (NullRuntimeValue)newobj;
    if (newobj == null) {
        newobj = inst = (NullRuntimeValue)NullRuntimeValue.JiBX_configTypes_newinstance_2_0(inst, ctx);
    }
    ctx.parseToStartTag(null,"null-rv");
    inst = NullRuntimeValue.JiBX_configTypes_unmarshalAttr_2_0(inst, ctx);
    // No content hook runs between passing the start tag and consuming the end tag, because only
    // attributes are read for this type.
    ctx.parsePastStartTag(null,"null-rv");
    ctx.parsePastCurrentEndTag(null,"null-rv");
    return inst;
  }
  public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
    ictx.pushNamespaces("com.raldaro.wcf.core.util.JiBX_reportFactory");
    MarshallingContext ctx = (MarshallingContext)ictx;
    NullRuntimeValue inst = (NullRuntimeValue)obj;
    ctx.startTagAttributes(0,"null-rv");
    NullRuntimeValue.JiBX_module_marshalAttr_2_0(inst, ctx);
    // closeStartEmpty finishes the element as an empty tag, so no endTag call follows.
    ctx.closeStartEmpty();
    ctx.popNamespaces();
  }
}

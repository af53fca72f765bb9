/*
 * Reads and writes a FunctionRuntimeValueImpl as a "function-rv" element, with JiBX parser and
 * writer calls framing the static attribute and content hooks of that class.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_reportFunctionRuntimeValueImpl_access implements IUnmarshaller,IMarshaller {
  public final boolean isExtension(String mapping) {
    // Returns true for the concrete class name and for BaseRuntimeValue, so the runtime can pick
    // this handler where the base type is mapped.
    return ((mapping.equals("com.raldaro.wcf.core.module.runtimevalue.impl.FunctionRuntimeValueImpl") || mapping.equals("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue")));
  }
  public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
    // Tests whether the parser is at a "function-rv" start tag.
    return ctx.isAt(null,"function-rv");
  }
  public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
    UnmarshallingContext ctx = (UnmarshallingContext)ictx;
    FunctionRuntimeValueImpl newobj = (FunctionRuntimeValueImpl)obj;
    FunctionRuntimeValueImpl inst = (FunctionRuntimeValueImpl)newobj;
    if (newobj == null) {
        newobj = inst = (FunctionRuntimeValueImpl)FunctionRuntimeValueImpl.JiBX_configTypes_newinstance_3_0(inst, ctx);
    }
    ctx.parseToStartTag(null,"function-rv");
    inst = FunctionRuntimeValueImpl.JiBX_configTypes_unmarshalAttr_3_0(inst, ctx);
    ctx.parsePastStartTag(null,"function-rv");
    // Child content is read only after the start tag is passed, and the end tag is consumed next,
    // leaving the parser just after this element.
    inst = FunctionRuntimeValueImpl.JiBX_configTypes_unmarshal_3_0(inst, ctx);
    ctx.parsePastCurrentEndTag(null,"function-rv");
    return inst;
  }
  public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
    ictx.pushNamespaces("com.raldaro.wcf.core.util.JiBX_reportFactory");
    MarshallingContext ctx = (MarshallingContext)ictx;
    FunctionRuntimeValueImpl inst = (FunctionRuntimeValueImpl)obj;
    ctx.startTagAttributes(0,"function-rv");
    FunctionRuntimeValueImpl.JiBX_module_marshalAttr_3_0(inst, ctx);
    // Closes the start tag once the attributes are written, because content cannot follow an open
    // attribute list.
    ctx.closeStartContent();
    FunctionRuntimeValueImpl.JiBX_module_marshal_3_0(inst, ctx);
    ctx.endTag(0,"function-rv");
    ctx.popNamespaces();
  }
}

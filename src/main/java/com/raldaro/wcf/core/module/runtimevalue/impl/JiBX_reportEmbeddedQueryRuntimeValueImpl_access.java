/*
 * Converts an EmbeddedQueryRuntimeValueImpl to and from an "embedded-query-rv" XML element through
 * the JiBX runtime, while static hooks on that class read and write the element's attributes and
 * child content.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_reportEmbeddedQueryRuntimeValueImpl_access implements IUnmarshaller,IMarshaller {
  public final boolean isExtension(String mapping) {
    // Uses exact string comparison, so this handler also answers for the BaseRuntimeValue mapping,
    // and a null mapping throws NullPointerException.
    return ((mapping.equals("com.raldaro.wcf.core.module.runtimevalue.impl.EmbeddedQueryRuntimeValueImpl") || mapping.equals("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue")));
  }
  public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
    return ctx.isAt(null,"embedded-query-rv");
  }
  public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
    UnmarshallingContext ctx = (UnmarshallingContext)ictx;
    EmbeddedQueryRuntimeValueImpl newobj = (EmbeddedQueryRuntimeValueImpl)obj;
    EmbeddedQueryRuntimeValueImpl inst = (EmbeddedQueryRuntimeValueImpl)newobj;
    // When no target object is given, a fresh instance is created; otherwise the caller's object
    // is filled in place.
    if (newobj == null) {
        newobj = inst = (EmbeddedQueryRuntimeValueImpl)EmbeddedQueryRuntimeValueImpl.JiBX_configTypes_newinstance_2_0(inst, ctx);
    }
    ctx.parseToStartTag(null,"embedded-query-rv");
    // Attributes are read before parsePastStartTag because they are only reachable while the
    // parser sits on the start tag.
    inst = EmbeddedQueryRuntimeValueImpl.JiBX_configTypes_unmarshalAttr_2_0(inst, ctx);
    ctx.parsePastStartTag(null,"embedded-query-rv");
    inst = EmbeddedQueryRuntimeValueImpl.JiBX_configTypes_unmarshal_2_0(inst, ctx);
    ctx.parsePastCurrentEndTag(null,"embedded-query-rv");
    return inst;
  }
  public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
    // Matched by popNamespaces at the end of the method, so this namespace set covers only this
    // element.
    ictx.pushNamespaces("com.raldaro.wcf.core.util.JiBX_reportFactory");
    MarshallingContext ctx = (MarshallingContext)ictx;
    EmbeddedQueryRuntimeValueImpl inst = (EmbeddedQueryRuntimeValueImpl)obj;
    ctx.startTagAttributes(0,"embedded-query-rv");
    EmbeddedQueryRuntimeValueImpl.JiBX_module_marshalAttr_2_0(inst, ctx);
    ctx.closeStartContent();
    EmbeddedQueryRuntimeValueImpl.JiBX_module_marshal_2_0(inst, ctx);
    ctx.endTag(0,"embedded-query-rv");
    ctx.popNamespaces();
  }
}

package com.raldaro.wcf.core.module.runtimevalue.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * JiBX class for com.raldaro.wcf.core.module.runtimevalue.impl.EmbeddedQueryRuntimeValueImpl.
 * Automatically generated, do not edit!
 */
public class JiBX_moduleEmbeddedQueryRuntimeValueImpl_access implements IUnmarshaller, IMarshaller {

public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
    return ctx.isAt(null, "embedded-query-rv");
}

public final Object unmarshal(Object obj, IUnmarshallingContext ctx) throws JiBXException {
    if (obj == null) obj = EmbeddedQueryRuntimeValueImpl.JiBX_configTypes_newinstance_2_0((EmbeddedQueryRuntimeValueImpl) obj, (UnmarshallingContext)ctx);
    EmbeddedQueryRuntimeValueImpl inst = (EmbeddedQueryRuntimeValueImpl)obj;
    ((UnmarshallingContext)ctx).parseToStartTag(null, "embedded-query-rv");
    inst = EmbeddedQueryRuntimeValueImpl.JiBX_configTypes_unmarshalAttr_2_0(inst, (UnmarshallingContext)ctx);
    ((UnmarshallingContext)ctx).parsePastStartTag(null, "embedded-query-rv");
    inst = EmbeddedQueryRuntimeValueImpl.JiBX_configTypes_unmarshal_2_0(inst, (UnmarshallingContext)ctx);
    ((UnmarshallingContext)ctx).parsePastCurrentEndTag(null, "embedded-query-rv");
    return inst;
}

public final void marshal(Object obj, IMarshallingContext ctx) throws JiBXException {
    ctx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
    EmbeddedQueryRuntimeValueImpl inst = (EmbeddedQueryRuntimeValueImpl)obj;
    ((MarshallingContext)ctx).startTagAttributes(0, "embedded-query-rv");
    EmbeddedQueryRuntimeValueImpl.JiBX_module_marshalAttr_2_0(inst, (MarshallingContext)ctx);
    ((MarshallingContext)ctx).closeStartContent();
    EmbeddedQueryRuntimeValueImpl.JiBX_module_marshal_2_0(inst, (MarshallingContext)ctx);
    ((MarshallingContext)ctx).endTag(0, "embedded-query-rv");
    ctx.popNamespaces();
}

public final boolean isExtension(String mapname) {
    if (mapname.equals("com.raldaro.wcf.core.module.runtimevalue.impl.EmbeddedQueryRuntimeValueImpl"));
    else if (mapname.equals("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue"));
    else return false;
    return true;
}

}

package com.raldaro.wcf.core.module.runtimevalue.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * JiBX class for com.raldaro.wcf.core.module.runtimevalue.impl.ContextRuntimeValueImpl.
 * Automatically generated, do not edit!
 */
public class JiBX_moduleContextRuntimeValueImpl_access implements IUnmarshaller, IMarshaller {

public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
    return ctx.isAt(null, "context-rv");
}

public final Object unmarshal(Object obj, IUnmarshallingContext ctx) throws JiBXException {
    if (obj == null) obj = ContextRuntimeValueImpl.JiBX_configTypes_newinstance_3_0((ContextRuntimeValueImpl) obj, (UnmarshallingContext)ctx);
    ContextRuntimeValueImpl inst = (ContextRuntimeValueImpl)obj;
    ((UnmarshallingContext)ctx).parseToStartTag(null, "context-rv");
    inst = ContextRuntimeValueImpl.JiBX_configTypes_unmarshalAttr_3_0(inst, (UnmarshallingContext)ctx);
    ((UnmarshallingContext)ctx).parsePastStartTag(null, "context-rv");
    inst = ContextRuntimeValueImpl.JiBX_configTypes_unmarshal_3_0(inst, (UnmarshallingContext)ctx);
    ((UnmarshallingContext)ctx).parsePastCurrentEndTag(null, "context-rv");
    return inst;
}

public final void marshal(Object obj, IMarshallingContext ctx) throws JiBXException {
    ctx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
    ContextRuntimeValueImpl inst = (ContextRuntimeValueImpl)obj;
    ((MarshallingContext)ctx).startTagAttributes(0, "context-rv");
    ContextRuntimeValueImpl.JiBX_module_marshalAttr_3_0(inst, (MarshallingContext)ctx);
    ((MarshallingContext)ctx).closeStartContent();
    ContextRuntimeValueImpl.JiBX_module_marshal_3_0(inst, (MarshallingContext)ctx);
    ((MarshallingContext)ctx).endTag(0, "context-rv");
    ctx.popNamespaces();
}

public final boolean isExtension(String mapname) {
    if (mapname.equals("com.raldaro.wcf.core.module.runtimevalue.impl.ContextRuntimeValueImpl"));
    else if (mapname.equals("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue"));
    else return false;
    return true;
}

}

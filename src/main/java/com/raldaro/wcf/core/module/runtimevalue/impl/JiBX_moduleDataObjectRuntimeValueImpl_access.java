package com.raldaro.wcf.core.module.runtimevalue.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * JiBX class for com.raldaro.wcf.core.module.runtimevalue.impl.DataObjectRuntimeValueImpl.
 * Automatically generated, do not edit!
 */
public class JiBX_moduleDataObjectRuntimeValueImpl_access implements IUnmarshaller, IMarshaller {

public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
    return ctx.isAt(null, "data-object-rv");
}

public final Object unmarshal(Object obj, IUnmarshallingContext ctx) throws JiBXException {
    if (obj == null) obj = DataObjectRuntimeValueImpl.JiBX_configTypes_newinstance_2_0((DataObjectRuntimeValueImpl) obj, (UnmarshallingContext)ctx);
    DataObjectRuntimeValueImpl inst = (DataObjectRuntimeValueImpl)obj;
    ((UnmarshallingContext)ctx).parseToStartTag(null, "data-object-rv");
    inst = DataObjectRuntimeValueImpl.JiBX_configTypes_unmarshalAttr_2_0(inst, (UnmarshallingContext)ctx);
    ((UnmarshallingContext)ctx).parsePastStartTag(null, "data-object-rv");
    ((UnmarshallingContext)ctx).parsePastCurrentEndTag(null, "data-object-rv");
    return inst;
}

public final void marshal(Object obj, IMarshallingContext ctx) throws JiBXException {
    ctx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
    DataObjectRuntimeValueImpl inst = (DataObjectRuntimeValueImpl)obj;
    ((MarshallingContext)ctx).startTagAttributes(0, "data-object-rv");
    DataObjectRuntimeValueImpl.JiBX_module_marshalAttr_2_0(inst, (MarshallingContext)ctx);
    ((MarshallingContext)ctx).closeStartEmpty();
    ctx.popNamespaces();
}

public final boolean isExtension(String mapname) {
    if (mapname.equals("com.raldaro.wcf.core.module.runtimevalue.impl.DataObjectRuntimeValueImpl"));
    else if (mapname.equals("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue"));
    else return false;
    return true;
}

}

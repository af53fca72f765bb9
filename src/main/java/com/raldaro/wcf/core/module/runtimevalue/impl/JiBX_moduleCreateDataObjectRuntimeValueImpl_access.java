package com.raldaro.wcf.core.module.runtimevalue.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * JiBX class for com.raldaro.wcf.core.module.runtimevalue.impl.CreateDataObjectRuntimeValueImpl.
 * Automatically generated, do not edit!
 */
public class JiBX_moduleCreateDataObjectRuntimeValueImpl_access implements IUnmarshaller, IMarshaller {

public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
    return ctx.isAt(null, "create-data-object-rv");
}

public final Object unmarshal(Object obj, IUnmarshallingContext ctx) throws JiBXException {
    if (obj == null) obj = CreateDataObjectRuntimeValueImpl.JiBX_configTypes_newinstance_4_0((CreateDataObjectRuntimeValueImpl) obj, (UnmarshallingContext)ctx);
    CreateDataObjectRuntimeValueImpl inst = (CreateDataObjectRuntimeValueImpl)obj;
    ((UnmarshallingContext)ctx).parseToStartTag(null, "create-data-object-rv");
    inst = CreateDataObjectRuntimeValueImpl.JiBX_configTypes_unmarshalAttr_4_0(inst, (UnmarshallingContext)ctx);
    ((UnmarshallingContext)ctx).parsePastStartTag(null, "create-data-object-rv");
    inst = CreateDataObjectRuntimeValueImpl.JiBX_configTypes_unmarshal_4_0(inst, (UnmarshallingContext)ctx);
    ((UnmarshallingContext)ctx).parsePastCurrentEndTag(null, "create-data-object-rv");
    return inst;
}

public final void marshal(Object obj, IMarshallingContext ctx) throws JiBXException {
    ctx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
    CreateDataObjectRuntimeValueImpl inst = (CreateDataObjectRuntimeValueImpl)obj;
    ((MarshallingContext)ctx).startTagAttributes(0, "create-data-object-rv");
    CreateDataObjectRuntimeValueImpl.JiBX_module_marshalAttr_4_0(inst, (MarshallingContext)ctx);
    ((MarshallingContext)ctx).closeStartContent();
    CreateDataObjectRuntimeValueImpl.JiBX_module_marshal_4_0(inst, (MarshallingContext)ctx);
    ((MarshallingContext)ctx).endTag(0, "create-data-object-rv");
    ctx.popNamespaces();
}

public final boolean isExtension(String mapname) {
    if (mapname.equals("com.raldaro.wcf.core.module.runtimevalue.impl.CreateDataObjectRuntimeValueImpl"));
    else if (mapname.equals("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue"));
    else return false;
    return true;
}

}

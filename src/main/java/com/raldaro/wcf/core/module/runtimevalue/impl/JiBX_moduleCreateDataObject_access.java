package com.raldaro.wcf.core.module.runtimevalue.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * JiBX class for com.raldaro.wcf.core.module.runtimevalue.impl.CreateDataObject.
 * Automatically generated, do not edit!
 */
public class JiBX_moduleCreateDataObject_access implements IUnmarshaller, IMarshaller {

public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
    return ctx.isAt(null, "create-data-object");
}

public final Object unmarshal(Object obj, IUnmarshallingContext ctx) throws JiBXException {
    if (obj == null) obj = CreateDataObject.JiBX_configTypes_newinstance_1_0((CreateDataObject) obj, (UnmarshallingContext)ctx);
    CreateDataObject inst = (CreateDataObject)obj;
    ((UnmarshallingContext)ctx).parseToStartTag(null, "create-data-object");
    inst = CreateDataObject.JiBX_configTypes_unmarshalAttr_1_0(inst, (UnmarshallingContext)ctx);
    ((UnmarshallingContext)ctx).parsePastStartTag(null, "create-data-object");
    ((UnmarshallingContext)ctx).parsePastCurrentEndTag(null, "create-data-object");
    return inst;
}

public final void marshal(Object obj, IMarshallingContext ctx) throws JiBXException {
    ctx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
    CreateDataObject inst = (CreateDataObject)obj;
    ((MarshallingContext)ctx).startTagAttributes(0, "create-data-object");
    CreateDataObject.JiBX_module_marshalAttr_1_0(inst, (MarshallingContext)ctx);
    ((MarshallingContext)ctx).closeStartEmpty();
    ctx.popNamespaces();
}

public final boolean isExtension(String mapname) {
    if (mapname.equals("com.raldaro.wcf.core.module.runtimevalue.impl.CreateDataObject"));
    else return false;
    return true;
}

}

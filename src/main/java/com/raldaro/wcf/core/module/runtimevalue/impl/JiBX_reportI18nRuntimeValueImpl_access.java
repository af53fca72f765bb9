/*
 * Maps an I18nRuntimeValueImpl onto an "i18n-rv" XML element in both directions, and unmarshal and
 * marshal follow the same order of start tag, attributes, content and end tag, handing the field
 * work to static hooks on I18nRuntimeValueImpl.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_reportI18nRuntimeValueImpl_access implements IUnmarshaller,IMarshaller {
  public final boolean isExtension(String mapping) {
    // A match on either name makes this handler usable for the BaseRuntimeValue mapping as well as
    // for its own class.
    return ((mapping.equals("com.raldaro.wcf.core.module.runtimevalue.impl.I18nRuntimeValueImpl") || mapping.equals("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue")));
  }
  public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
    return ctx.isAt(null,"i18n-rv");
  }
  public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
    UnmarshallingContext ctx = (UnmarshallingContext)ictx;
    I18nRuntimeValueImpl newobj = (I18nRuntimeValueImpl)obj;
    I18nRuntimeValueImpl inst = (I18nRuntimeValueImpl)newobj;
    if (newobj == null) {
        // Creation goes through the class's instance hook only when obj is null, so an existing
        // object that is passed in keeps its identity.
        newobj = inst = (I18nRuntimeValueImpl)I18nRuntimeValueImpl.JiBX_configTypes_newinstance_3_0(inst, ctx);
    }
    ctx.parseToStartTag(null,"i18n-rv");
    inst = I18nRuntimeValueImpl.JiBX_configTypes_unmarshalAttr_3_0(inst, ctx);
    ctx.parsePastStartTag(null,"i18n-rv");
    // The hook returns the instance it filled, which is reassigned to inst and then returned.
    inst = I18nRuntimeValueImpl.JiBX_configTypes_unmarshal_3_0(inst, ctx);
    ctx.parsePastCurrentEndTag(null,"i18n-rv");
    return inst;
  }
  public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
    ictx.pushNamespaces("com.raldaro.wcf.core.util.JiBX_reportFactory");
    MarshallingContext ctx = (MarshallingContext)ictx;
    I18nRuntimeValueImpl inst = (I18nRuntimeValueImpl)obj;
    ctx.startTagAttributes(0,"i18n-rv");
    I18nRuntimeValueImpl.JiBX_module_marshalAttr_3_0(inst, ctx);
    ctx.closeStartContent();
    I18nRuntimeValueImpl.JiBX_module_marshal_3_0(inst, ctx);
    ctx.endTag(0,"i18n-rv");
    // Restores the namespace stack that was pushed at the start of marshal.
    ctx.popNamespaces();
  }
}

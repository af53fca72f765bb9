package com.raldaro.wcf.core.module.runtimevalue.impl;

import org.jibx.runtime.IAbstractMarshaller;
import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * JiBX class for com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue.
 * Automatically generated, do not edit!
 */
public class JiBX_moduleBaseRuntimeValue_access implements IUnmarshaller, IMarshaller, IAbstractMarshaller {

public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
    if (ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.ContextRuntimeValueImpl").isPresent(ctx)
        || ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.I18nRuntimeValueImpl").isPresent(ctx)
        || ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.DataObjectRuntimeValueImpl").isPresent(ctx)
        || ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.RichTextTemplateRuntimeValueImpl").isPresent(ctx)
        || ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.StringRuntimeValueImpl").isPresent(ctx)
        || ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.IconRuntimeValueImpl").isPresent(ctx)
        || ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.NullRuntimeValue").isPresent(ctx)
        || ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.ThemeRuntimeValueImpl").isPresent(ctx)
        || ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.QuerySelectionRuntimeValueImpl").isPresent(ctx)
        || ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.ListRuntimeValueImpl").isPresent(ctx)
        || ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.FunctionRuntimeValueImpl").isPresent(ctx)
        || ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.EmbeddedQueryRuntimeValueImpl").isPresent(ctx)
        || ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.CreateDataObjectRuntimeValueImpl").isPresent(ctx))
    {
        return true;
    }
    return false;
}

public final Object unmarshal(Object obj, IUnmarshallingContext ctx) throws JiBXException {
    IUnmarshaller extender;
    if (obj == null) {
        extender = ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.ContextRuntimeValueImpl");
        if (!extender.isPresent(ctx)) {
            extender = ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.I18nRuntimeValueImpl");
            if (!extender.isPresent(ctx)) {
                extender = ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.DataObjectRuntimeValueImpl");
                if (!extender.isPresent(ctx)) {
                    extender = ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.RichTextTemplateRuntimeValueImpl");
                    if (!extender.isPresent(ctx)) {
                        extender = ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.StringRuntimeValueImpl");
                        if (!extender.isPresent(ctx)) {
                            extender = ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.IconRuntimeValueImpl");
                            if (!extender.isPresent(ctx)) {
                                extender = ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.NullRuntimeValue");
                                if (!extender.isPresent(ctx)) {
                                    extender = ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.ThemeRuntimeValueImpl");
                                    if (!extender.isPresent(ctx)) {
                                        extender = ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.QuerySelectionRuntimeValueImpl");
                                        if (!extender.isPresent(ctx)) {
                                            extender = ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.ListRuntimeValueImpl");
                                            if (!extender.isPresent(ctx)) {
                                                extender = ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.FunctionRuntimeValueImpl");
                                                if (!extender.isPresent(ctx)) {
                                                    extender = ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.EmbeddedQueryRuntimeValueImpl");
                                                    if (!extender.isPresent(ctx)) {
                                                        extender = ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.CreateDataObjectRuntimeValueImpl");
                                                        if (!extender.isPresent(ctx)) {
                                                            throw new JiBXException(new StringBuffer("Element ").append(((UnmarshallingContext)ctx).currentNameString()).append(" has no mapping that extends com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue").toString());
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return extender.unmarshal(null, ctx);
    }
    obj = BaseRuntimeValue.JiBX_configTypes_unmarshalAttr_1_0((BaseRuntimeValue)obj, (UnmarshallingContext)ctx);
    ((UnmarshallingContext)ctx).next();
    return obj;
}

public final void marshal(Object obj, IMarshallingContext ctx) throws JiBXException {
    ctx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
    BaseRuntimeValue.JiBX_module_marshalAttr_1_0((BaseRuntimeValue)obj, (MarshallingContext)ctx);
    ((MarshallingContext)ctx).closeStartContent();
    ctx.popNamespaces();
}

public final boolean isExtension(String mapname) {
    if (mapname.equals("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue")) return true;
    return false;
}

public final void baseMarshal(Object obj, IMarshallingContext ctx) throws JiBXException {
    IMarshaller extmrsh = ctx.getMarshaller(obj.getClass().getName());
    if (!extmrsh.isExtension("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue")) {
        throw new JiBXException(new StringBuffer("Mapping for type ").append(obj.getClass().getName()).append(" must extend abstract mapping for type com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue").toString());
    }
    extmrsh.marshal(obj, ctx);
}

}

/*
 * Acts as the JiBX handler for the abstract BaseRuntimeValue mapping by dispatching to the
 * concrete runtime-value handlers. When reading with no target object, it asks thirteen concrete
 * unmarshallers in a fixed order whether the current element is theirs, and it hands off to the
 * first that says yes. With a supplied object, it reads only the shared base attributes. When
 * writing, baseMarshal looks up the handler for the object's actual class and delegates to it,
 * while marshal writes only the base attributes. isPresent checks the same thirteen handlers in
 * the same order as unmarshal, so the two agree on which elements belong here.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

public class JiBX_settingsBaseRuntimeValue_access implements org.jibx.runtime.IUnmarshaller, org.jibx.runtime.IMarshaller, org.jibx.runtime.IAbstractMarshaller
{
    
    /**
     * Only the base name matches here, whereas the concrete handlers in this package also match
     * their own class name.
     */
    public final boolean isExtension(String mapping) {
        return mapping.equals("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue");
    }
    
    public final void baseMarshal(Object obj, org.jibx.runtime.IMarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        // The runtime class name selects the marshaller, so each subclass is written with its own
        // mapping rather than through this handler.
        String cname = obj.getClass().getName();
        org.jibx.runtime.IMarshaller marshaller = ctx.getMarshaller(cname);
        // A handler such as the string-rv one, whose isExtension accepts the base name, passes
        // this check and writes the object. A class mapped without extending the base fails with a
        // JiBXException that names the class.
        if (marshaller.isExtension("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue")) {
            marshaller.marshal(obj, ctx);
        } else {
            throw new org.jibx.runtime.JiBXException("Mapping for type " + cname + " must extend abstract mapping for type "
                + "com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue");
        }
    }
    
    public final boolean isPresent(org.jibx.runtime.IUnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        // The OR chain stops at the first true result. For a theme-rv element, for example, the
        // first seven checks return false and the ThemeRuntimeValueImpl check returns true, so the
        // last five are never asked.
        return (ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.ContextRuntimeValueImpl")).isPresent(ctx)
            || (ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.I18nRuntimeValueImpl")).isPresent(ctx)
            || (ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.DataObjectRuntimeValueImpl")).isPresent(ctx)
            || (ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.RichTextTemplateRuntimeValueImpl")).isPresent(ctx)
            || (ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.StringRuntimeValueImpl")).isPresent(ctx)
            || (ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.IconRuntimeValueImpl")).isPresent(ctx)
            || (ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.NullRuntimeValue")).isPresent(ctx)
            || (ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.ThemeRuntimeValueImpl")).isPresent(ctx)
            || (ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.QuerySelectionRuntimeValueImpl")).isPresent(ctx)
            || (ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.ListRuntimeValueImpl")).isPresent(ctx)
            || (ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.FunctionRuntimeValueImpl")).isPresent(ctx)
            || (ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.EmbeddedQueryRuntimeValueImpl")).isPresent(ctx)
            || (ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.CreateDataObjectRuntimeValueImpl")).isPresent(ctx);
    }
    
    public final Object unmarshal(Object obj, org.jibx.runtime.IUnmarshallingContext ictx) throws org.jibx.runtime.JiBXException {
        org.jibx.runtime.impl.UnmarshallingContext ctx = (org.jibx.runtime.impl.UnmarshallingContext)ictx;
        BaseRuntimeValue inst;
        
        if (obj == null) {
            // Dispatch only happens when no object is supplied. The concrete handler builds and
            // returns the whole object, so the base attribute step further down is skipped on this
            // path.
            org.jibx.runtime.IUnmarshaller unmarshaller =
                ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.ContextRuntimeValueImpl");
            // If two handlers accepted the same element, the first in this chain would win. The
            // handlers shown in this package each test a single element name, such as context-rv
            // here.
            if (unmarshaller.isPresent(ctx)) {
                return unmarshaller.unmarshal(null, ctx);
            } else if ((unmarshaller = ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.I18nRuntimeValueImpl"))
                .isPresent(ctx)) {
                return unmarshaller.unmarshal(null, ctx);
            } else if ((unmarshaller = ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.DataObjectRuntimeValueImpl"))
                .isPresent(ctx)) {
                return unmarshaller.unmarshal(null, ctx);
            } else if ((unmarshaller = ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.RichTextTemplateRuntimeValueImpl"))
                .isPresent(ctx)) {
                return unmarshaller.unmarshal(null, ctx);
            } else if ((unmarshaller = ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.StringRuntimeValueImpl"))
                .isPresent(ctx)) {
                return unmarshaller.unmarshal(null, ctx);
            } else if ((unmarshaller = ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.IconRuntimeValueImpl"))
                .isPresent(ctx)) {
                return unmarshaller.unmarshal(null, ctx);
            } else if ((unmarshaller = ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.NullRuntimeValue"))
                .isPresent(ctx)) {
                return unmarshaller.unmarshal(null, ctx);
            } else if ((unmarshaller = ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.ThemeRuntimeValueImpl"))
                .isPresent(ctx)) {
                return unmarshaller.unmarshal(null, ctx);
            } else if ((unmarshaller =
                ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.QuerySelectionRuntimeValueImpl"))
                .isPresent(ctx)) {
                return unmarshaller.unmarshal(null, ctx);
            } else if ((unmarshaller = ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.ListRuntimeValueImpl"))
                .isPresent(ctx)) {
                return unmarshaller.unmarshal(null, ctx);
            } else if ((unmarshaller = ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.FunctionRuntimeValueImpl"))
                .isPresent(ctx)) {
                return unmarshaller.unmarshal(null, ctx);
            } else if ((unmarshaller =
                ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.EmbeddedQueryRuntimeValueImpl"))
                .isPresent(ctx)) {
                return unmarshaller.unmarshal(null, ctx);
            } else if ((unmarshaller =
                ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.CreateDataObjectRuntimeValueImpl"))
                .isPresent(ctx)) {
                return unmarshaller.unmarshal(null, ctx);
            } else {
                // This branch is reached when the current element matches none of the thirteen
                // checks, for example an unknown tag, and the message reports that element's name.
                throw new org.jibx.runtime.JiBXException("Element " + ctx.currentNameString() + " has no mapping that extends "
                    + "com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue");
            }
        } else {
            // A supplied object must already be a BaseRuntimeValue, or the cast throws
            // ClassCastException.
            inst = (BaseRuntimeValue)obj;
        }
        //  unmarshal attribute information
        inst = BaseRuntimeValue.JiBX_configTypes_unmarshalAttr_1_0(inst, ctx);
        // After the attributes are read, the parser moves on by one event. Unlike the concrete
        // handlers, this path does not look for a named start or end tag.
        ctx.next();
        return inst;
    }
    
    public final void marshal(Object obj, org.jibx.runtime.IMarshallingContext ictx) throws org.jibx.runtime.JiBXException {
        org.jibx.runtime.impl.MarshallingContext ctx = (org.jibx.runtime.impl.MarshallingContext)ictx;
        // Namespaces come from the settings factory, and this push must stay balanced with
        // popNamespaces at the end of the method.
        ctx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_settingsFactory");
        BaseRuntimeValue inst = (BaseRuntimeValue)obj;
        
        // Output the attributes
        BaseRuntimeValue.JiBX_module_marshalAttr_1_0(inst, ctx);
        ctx.closeStartContent();
        ctx.popNamespaces();
    }
}

/*
 * Reads and writes a theme-rv element for ThemeRuntimeValueImpl through the JiBX runtime, under
 * the report factory's namespaces. The element carries only attributes. Reading copies them into a
 * new or supplied instance and then goes straight to the end tag, and writing emits them on a
 * self-closed tag.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

public class JiBX_reportThemeRuntimeValueImpl_access implements org.jibx.runtime.IUnmarshaller, org.jibx.runtime.IMarshaller
{
    
    public final boolean isExtension(String mapping) {
        return mapping.equals("com.raldaro.wcf.core.module.runtimevalue.impl.ThemeRuntimeValueImpl") ||
            mapping.equals("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue");
    }
    
    public final boolean isPresent(org.jibx.runtime.IUnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        return ctx.isAt(null, "theme-rv");
    }
    
    public final Object unmarshal(Object obj, org.jibx.runtime.IUnmarshallingContext ictx) throws org.jibx.runtime.JiBXException {
        org.jibx.runtime.impl.UnmarshallingContext ctx = (org.jibx.runtime.impl.UnmarshallingContext)ictx;
        ThemeRuntimeValueImpl inst;
        
        // With no target object, a fresh instance comes from the class's factory method. Otherwise
        // the caller's object is filled in place, and it must be a ThemeRuntimeValueImpl or the
        // cast throws ClassCastException.
        if (obj == null) {
            inst = ThemeRuntimeValueImpl.JiBX_configTypes_newinstance_2_0(null, ctx);
        } else {
            inst = (ThemeRuntimeValueImpl)obj;
        }
        ctx.parseToStartTag(null, "theme-rv");
        //  unmarshal attribute information
        inst = ThemeRuntimeValueImpl.JiBX_configTypes_unmarshalAttr_2_0(inst, ctx);
        ctx.parsePastStartTag(null, "theme-rv");
        // No content step sits between the start tag and this end tag, so nothing beyond the
        // attributes is read into the instance.
        ctx.parsePastCurrentEndTag(null, "theme-rv");
        return inst;
    }
    
    public final void marshal(Object obj, org.jibx.runtime.IMarshallingContext ictx) throws org.jibx.runtime.JiBXException {
        org.jibx.runtime.impl.MarshallingContext ctx = (org.jibx.runtime.impl.MarshallingContext)ictx;
        ctx.pushNamespaces("com.raldaro.wcf.core.util.JiBX_reportFactory");
        ThemeRuntimeValueImpl inst = (ThemeRuntimeValueImpl)obj;
        
        // Element tag
        ctx.startTagAttributes(0, "theme-rv");
        // Output the attributes
        ThemeRuntimeValueImpl.JiBX_module_marshalAttr_2_0(inst, ctx);
        // closeStartEmpty finishes the element as an empty tag, which is why no endTag call
        // follows.
        ctx.closeStartEmpty();
        ctx.popNamespaces();
    }
}

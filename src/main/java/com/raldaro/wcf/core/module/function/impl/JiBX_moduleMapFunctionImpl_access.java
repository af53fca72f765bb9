/*
 * Maps a MapFunctionImpl to and from a map-function element with no namespace URI, and is the
 * first mapping the abstract function dispatcher probes when it picks a concrete type.
 * Unmarshalling fills a new or supplied instance from the start tag's attributes, then from the
 * content, then steps past the end tag; marshalling writes the same parts in the same order.
 */
package com.raldaro.wcf.core.module.function.impl;

public class JiBX_moduleMapFunctionImpl_access implements org.jibx.runtime.IUnmarshaller, org.jibx.runtime.IMarshaller {
    
    
    public final boolean isPresent(org.jibx.runtime.IUnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        // Matches only a current start tag named map-function with no namespace URI.
        return ctx.isAt(null, "map-function");
    }
    
    
    public final Object unmarshal(Object obj, org.jibx.runtime.IUnmarshallingContext ictx) throws org.jibx.runtime.JiBXException {
        com.raldaro.wcf.core.module.function.impl.MapFunctionImpl inst;
        if (obj == null) {
            // With no instance given, MapFunctionImpl's factory hook supplies one; it receives the
            // cleared local as its input.
            inst = null;
            inst = com.raldaro.wcf.core.module.function.impl.MapFunctionImpl.
                    JiBX_module_newinstance_7_0(inst, (org.jibx.runtime.impl.UnmarshallingContext)ictx);
        } else {
            inst = (com.raldaro.wcf.core.module.function.impl.MapFunctionImpl)obj;
        }
        org.jibx.runtime.impl.UnmarshallingContext ctx = (org.jibx.runtime.impl.UnmarshallingContext)ictx;
        // Fails if the parser is not at map-function; attributes are taken from the start tag
        // before the parser moves past it into the content.
        ctx.parseToStartTag(null, "map-function");
        inst = com.raldaro.wcf.core.module.function.impl.MapFunctionImpl.JiBX_module_unmarshalAttr_7_0(inst, ctx);
        ctx.parsePastStartTag(null, "map-function");
        inst = com.raldaro.wcf.core.module.function.impl.MapFunctionImpl.JiBX_module_unmarshal_7_0(inst, ctx);
        // Consumes the closing tag so the caller resumes after this element.
        ctx.parsePastCurrentEndTag(null, "map-function");
        return inst;
    }
    
    
    public final void marshal(Object obj, org.jibx.runtime.IMarshallingContext ictx) throws org.jibx.runtime.JiBXException {
        ictx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
        com.raldaro.wcf.core.module.function.impl.MapFunctionImpl inst = (com.raldaro.wcf.core.module.function.impl.MapFunctionImpl)obj;
        org.jibx.runtime.impl.MarshallingContext ctx = (org.jibx.runtime.impl.MarshallingContext)ictx;
        // Namespace index 0 is used for both the start tag and the matching endTag call.
        ctx.startTagAttributes(0, "map-function");
        com.raldaro.wcf.core.module.function.impl.MapFunctionImpl.JiBX_module_marshalAttr_7_0(inst, ctx);
        // Ends the start tag after the attributes are written, so the content that follows goes
        // inside the element.
        ctx.closeStartContent();
        com.raldaro.wcf.core.module.function.impl.MapFunctionImpl.JiBX_module_marshal_7_0(inst, ctx);
        ctx.endTag(0, "map-function");
        ictx.popNamespaces();
    }
    
    
    public final boolean isExtension(String extname) {
        // Names MapFunctionImpl and both ancestor types, so an abstract-mapping check on this
        // marshaller passes.
        if (extname.equals("com.raldaro.wcf.core.module.function.impl.MapFunctionImpl") ||
            extname.equals("com.raldaro.wcf.core.module.function.impl.AbstractFunction") ||
            extname.equals("com.raldaro.wcf.core.module.base.BaseEntity")) {
            return true;
        } else {
            return false;
        }
    }
    
    
}

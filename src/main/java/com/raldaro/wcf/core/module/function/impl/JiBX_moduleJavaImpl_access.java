/*
 * Reads and writes a JavaImpl as a java-function element with no namespace URI, and is one of the
 * four candidates the abstract function dispatcher probes. Reading creates an instance when none
 * is given, then consumes the start tag, attributes, content and end tag in that order, and
 * writing follows the same order.
 */
package com.raldaro.wcf.core.module.function.impl;

public class JiBX_moduleJavaImpl_access implements org.jibx.runtime.IUnmarshaller, org.jibx.runtime.IMarshaller {
    
    
    public final boolean isPresent(org.jibx.runtime.IUnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        // True only when the parser's current start tag is java-function with no namespace URI.
        return ctx.isAt(null, "java-function");
    }
    
    
    public final Object unmarshal(Object obj, org.jibx.runtime.IUnmarshallingContext ictx) throws org.jibx.runtime.JiBXException {
        com.raldaro.wcf.core.module.function.impl.JavaImpl inst;
        if (obj == null) {
            // inst is cleared first because JavaImpl's factory hook takes the current instance as
            // its first argument.
            inst = null;
            inst = com.raldaro.wcf.core.module.function.impl.JavaImpl.
                    JiBX_module_newinstance_8_0(inst, (org.jibx.runtime.impl.UnmarshallingContext)ictx);
        } else {
            inst = (com.raldaro.wcf.core.module.function.impl.JavaImpl)obj;
        }
        org.jibx.runtime.impl.UnmarshallingContext ctx = (org.jibx.runtime.impl.UnmarshallingContext)ictx;
        // The current element must be java-function. Attributes are read before parsePastStartTag
        // moves into the content.
        ctx.parseToStartTag(null, "java-function");
        inst = com.raldaro.wcf.core.module.function.impl.JavaImpl.JiBX_module_unmarshalAttr_8_0(inst, ctx);
        ctx.parsePastStartTag(null, "java-function");
        inst = com.raldaro.wcf.core.module.function.impl.JavaImpl.JiBX_module_unmarshal_8_0(inst, ctx);
        // Leaves the parser just after the element, so the caller's next read starts at the
        // following sibling.
        ctx.parsePastCurrentEndTag(null, "java-function");
        return inst;
    }
    
    
    public final void marshal(Object obj, org.jibx.runtime.IMarshallingContext ictx) throws org.jibx.runtime.JiBXException {
        ictx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
        com.raldaro.wcf.core.module.function.impl.JavaImpl inst = (com.raldaro.wcf.core.module.function.impl.JavaImpl)obj;
        org.jibx.runtime.impl.MarshallingContext ctx = (org.jibx.runtime.impl.MarshallingContext)ictx;
        // The tag is opened under namespace index 0 of the pushed set, and attributes can be added
        // until closeStartContent.
        ctx.startTagAttributes(0, "java-function");
        com.raldaro.wcf.core.module.function.impl.JavaImpl.JiBX_module_marshalAttr_8_0(inst, ctx);
        ctx.closeStartContent();
        com.raldaro.wcf.core.module.function.impl.JavaImpl.JiBX_module_marshal_8_0(inst, ctx);
        ctx.endTag(0, "java-function");
        ictx.popNamespaces();
    }
    
    
    public final boolean isExtension(String extname) {
        // Accepts its own class and both ancestors, which is what lets the abstract dispatcher's
        // baseMarshal accept a JavaImpl.
        if (extname.equals("com.raldaro.wcf.core.module.function.impl.JavaImpl") ||
            extname.equals("com.raldaro.wcf.core.module.function.impl.AbstractFunction") ||
            extname.equals("com.raldaro.wcf.core.module.base.BaseEntity")) {
            return true;
        } else {
            return false;
        }
    }
    
    
}

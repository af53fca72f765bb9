/*
 * Converts a ScriptImpl to and from a script-function element with no namespace URI, and is the
 * second mapping the abstract function dispatcher tries. Reading builds or reuses an instance and
 * consumes the element in tag, attribute, content and end-tag order; writing opens the tag, writes
 * the attributes, closes the start tag, writes the content and ends the element.
 */
package com.raldaro.wcf.core.module.function.impl;

public class JiBX_moduleScriptImpl_access implements org.jibx.runtime.IUnmarshaller, org.jibx.runtime.IMarshaller {
    
    
    public final boolean isPresent(org.jibx.runtime.IUnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        // True only at a script-function start tag with no namespace URI.
        return ctx.isAt(null, "script-function");
    }
    
    
    public final Object unmarshal(Object obj, org.jibx.runtime.IUnmarshallingContext ictx) throws org.jibx.runtime.JiBXException {
        com.raldaro.wcf.core.module.function.impl.ScriptImpl inst;
        if (obj == null) {
            // The local is set to null before the call because ScriptImpl's creation hook is
            // passed the current instance.
            inst = null;
            inst = com.raldaro.wcf.core.module.function.impl.ScriptImpl.
                    JiBX_module_newinstance_9_0(inst, (org.jibx.runtime.impl.UnmarshallingContext)ictx);
        } else {
            inst = (com.raldaro.wcf.core.module.function.impl.ScriptImpl)obj;
        }
        org.jibx.runtime.impl.UnmarshallingContext ctx = (org.jibx.runtime.impl.UnmarshallingContext)ictx;
        // Attributes are read while the parser sits on the script-function start tag; only after
        // that does parsePastStartTag enter the content.
        ctx.parseToStartTag(null, "script-function");
        inst = com.raldaro.wcf.core.module.function.impl.ScriptImpl.JiBX_module_unmarshalAttr_9_0(inst, ctx);
        ctx.parsePastStartTag(null, "script-function");
        inst = com.raldaro.wcf.core.module.function.impl.ScriptImpl.JiBX_module_unmarshal_9_0(inst, ctx);
        // Moving past the end tag returns control to the caller positioned after this element.
        ctx.parsePastCurrentEndTag(null, "script-function");
        return inst;
    }
    
    
    public final void marshal(Object obj, org.jibx.runtime.IMarshallingContext ictx) throws org.jibx.runtime.JiBXException {
        ictx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
        com.raldaro.wcf.core.module.function.impl.ScriptImpl inst = (com.raldaro.wcf.core.module.function.impl.ScriptImpl)obj;
        org.jibx.runtime.impl.MarshallingContext ctx = (org.jibx.runtime.impl.MarshallingContext)ictx;
        // Uses namespace index 0; the same index must be given to endTag so the element closes
        // under the name it opened with.
        ctx.startTagAttributes(0, "script-function");
        com.raldaro.wcf.core.module.function.impl.ScriptImpl.JiBX_module_marshalAttr_9_0(inst, ctx);
        // Closes the start tag so that the content written next falls inside script-function.
        ctx.closeStartContent();
        com.raldaro.wcf.core.module.function.impl.ScriptImpl.JiBX_module_marshal_9_0(inst, ctx);
        ctx.endTag(0, "script-function");
        ictx.popNamespaces();
    }
    
    
    public final boolean isExtension(String extname) {
        // Returns true for ScriptImpl and its two ancestors, which satisfies the abstract
        // dispatcher's extension check.
        if (extname.equals("com.raldaro.wcf.core.module.function.impl.ScriptImpl") ||
            extname.equals("com.raldaro.wcf.core.module.function.impl.AbstractFunction") ||
            extname.equals("com.raldaro.wcf.core.module.base.BaseEntity")) {
            return true;
        } else {
            return false;
        }
    }
    
    
}

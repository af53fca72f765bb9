/*
 * Handles XML for ScriptMapImpl objects as script-map-function elements with no namespace URI, and
 * is the third candidate the abstract function dispatcher probes. Reading takes a given instance
 * or creates one through a static ScriptMapImpl hook, then reads the start-tag attributes, the
 * content and the end tag in order; writing emits the element in that same sequence.
 */
package com.raldaro.wcf.core.module.function.impl;

public class JiBX_moduleScriptMapImpl_access implements org.jibx.runtime.IUnmarshaller, org.jibx.runtime.IMarshaller {
    
    
    public final boolean isPresent(org.jibx.runtime.IUnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        // Tests only for a script-map-function start tag with no namespace URI.
        return ctx.isAt(null, "script-map-function");
    }
    
    
    public final Object unmarshal(Object obj, org.jibx.runtime.IUnmarshallingContext ictx) throws org.jibx.runtime.JiBXException {
        com.raldaro.wcf.core.module.function.impl.ScriptMapImpl inst;
        if (obj == null) {
            // Cleared before the call because ScriptMapImpl's static creation hook is handed the
            // current instance and returns the one to fill.
            inst = null;
            inst = com.raldaro.wcf.core.module.function.impl.ScriptMapImpl.
                    JiBX_module_newinstance_9_0(inst, (org.jibx.runtime.impl.UnmarshallingContext)ictx);
        } else {
            inst = (com.raldaro.wcf.core.module.function.impl.ScriptMapImpl)obj;
        }
        org.jibx.runtime.impl.UnmarshallingContext ctx = (org.jibx.runtime.impl.UnmarshallingContext)ictx;
        // Requires the parser to be at script-map-function; attributes must be read before
        // parsePastStartTag advances into the content.
        ctx.parseToStartTag(null, "script-map-function");
        inst = com.raldaro.wcf.core.module.function.impl.ScriptMapImpl.JiBX_module_unmarshalAttr_9_0(inst, ctx);
        ctx.parsePastStartTag(null, "script-map-function");
        inst = com.raldaro.wcf.core.module.function.impl.ScriptMapImpl.JiBX_module_unmarshal_9_0(inst, ctx);
        // Skips the end tag, so the caller continues with whatever follows this element.
        ctx.parsePastCurrentEndTag(null, "script-map-function");
        return inst;
    }
    
    
    public final void marshal(Object obj, org.jibx.runtime.IMarshallingContext ictx) throws org.jibx.runtime.JiBXException {
        ictx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
        com.raldaro.wcf.core.module.function.impl.ScriptMapImpl inst = (com.raldaro.wcf.core.module.function.impl.ScriptMapImpl)obj;
        org.jibx.runtime.impl.MarshallingContext ctx = (org.jibx.runtime.impl.MarshallingContext)ictx;
        // Opens the tag under namespace index 0, matched by the endTag call below.
        ctx.startTagAttributes(0, "script-map-function");
        com.raldaro.wcf.core.module.function.impl.ScriptMapImpl.JiBX_module_marshalAttr_9_0(inst, ctx);
        // Finishes the start tag only after all attributes are written; writing content before
        // this point would leave the tag open.
        ctx.closeStartContent();
        com.raldaro.wcf.core.module.function.impl.ScriptMapImpl.JiBX_module_marshal_9_0(inst, ctx);
        ctx.endTag(0, "script-map-function");
        ictx.popNamespaces();
    }
    
    
    public final boolean isExtension(String extname) {
        // Recognizes ScriptMapImpl, AbstractFunction and BaseEntity, so the abstract dispatcher's
        // baseMarshal accepts this marshaller.
        if (extname.equals("com.raldaro.wcf.core.module.function.impl.ScriptMapImpl") ||
            extname.equals("com.raldaro.wcf.core.module.function.impl.AbstractFunction") ||
            extname.equals("com.raldaro.wcf.core.module.base.BaseEntity")) {
            return true;
        } else {
            return false;
        }
    }
    
    
}

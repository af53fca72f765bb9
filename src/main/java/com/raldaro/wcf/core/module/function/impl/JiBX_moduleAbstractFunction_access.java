/*
 * Reads and writes the abstract function mapping by handing the work to four concrete element
 * mappings: map, script, script-map and Java functions. When reading with no target object, it
 * asks each concrete unmarshaller in a fixed order whether the parser is at its element, then
 * delegates to the first one that is. When reading into an existing object, and when writing, it
 * handles only the shared attributes and content and leaves the enclosing tags to the caller.
 * baseMarshal routes an object to the marshaller registered for its runtime class, and isExtension
 * lets that routing check a marshaller against this abstract mapping.
 */
package com.raldaro.wcf.core.module.function.impl;

public class JiBX_moduleAbstractFunction_access implements org.jibx.runtime.IUnmarshaller, org.jibx.runtime.IMarshaller, org.jibx.runtime.IAbstractMarshaller {
    
    
    /**
     * Returns true when any of the four concrete mappings recognizes the current element; the
     * checks stop at the first match and run in the same order unmarshal uses.
     */
    public final boolean isPresent(org.jibx.runtime.IUnmarshallingContext ictx) throws org.jibx.runtime.JiBXException {
        if (ictx.getUnmarshaller("com.raldaro.wcf.core.module.function.impl.MapFunctionImpl").isPresent(ictx) ||
            ictx.getUnmarshaller("com.raldaro.wcf.core.module.function.impl.ScriptImpl").isPresent(ictx) ||
            ictx.getUnmarshaller("com.raldaro.wcf.core.module.function.impl.ScriptMapImpl").isPresent(ictx) ||
            ictx.getUnmarshaller("com.raldaro.wcf.core.module.function.impl.JavaImpl").isPresent(ictx)) {
            return true;
        } else {
            return false;
        }
    }
    
    
    public final Object unmarshal(Object obj, org.jibx.runtime.IUnmarshallingContext ictx) throws org.jibx.runtime.JiBXException {
        org.jibx.runtime.IUnmarshaller iunm;
        // With no target object, the element name alone picks the concrete type, tried in the
        // order map, script, script-map, Java; if two mappings accepted the same element, the
        // first one found would win.
        if (obj == null) {
            iunm = ictx.getUnmarshaller("com.raldaro.wcf.core.module.function.impl.MapFunctionImpl");
            if (!iunm.isPresent(ictx)) {
                iunm = ictx.getUnmarshaller("com.raldaro.wcf.core.module.function.impl.ScriptImpl");
                if (!iunm.isPresent(ictx)) {
                    iunm = ictx.getUnmarshaller("com.raldaro.wcf.core.module.function.impl.ScriptMapImpl");
                    if (!iunm.isPresent(ictx)) {
                        iunm = ictx.getUnmarshaller("com.raldaro.wcf.core.module.function.impl.JavaImpl");
                        if (!iunm.isPresent(ictx)) {
                            // Reached only when the current element matches none of the four
                            // mappings; the message names the element actually found.
                            throw new org.jibx.runtime.JiBXException(new StringBuffer("Element ").append(((org.jibx.runtime.impl.UnmarshallingContext)ictx).currentNameString())
                                  .append(" has no mapping that extends com.raldaro.wcf.core.module.function.impl.AbstractFunction").toString());
                        }
                    }
                }
            }
            // Passing null makes the chosen concrete unmarshaller create its own instance and
            // consume the whole element, tags included.
            return iunm.unmarshal(null, ictx);
        } else {
            // With a caller-supplied instance, the parser is expected to be on that element's
            // start tag, and only the shared AbstractFunction part is filled in.
            com.raldaro.wcf.core.module.function.impl.AbstractFunction inst = (com.raldaro.wcf.core.module.function.impl.AbstractFunction)obj;
            org.jibx.runtime.impl.UnmarshallingContext ctx = (org.jibx.runtime.impl.UnmarshallingContext)ictx;
            // Attributes must be read while the parser is still on the start tag; ctx.next() then
            // moves into the content before the child content is read.
            inst = com.raldaro.wcf.core.module.function.impl.AbstractFunction.JiBX_module_unmarshalAttr_6_0(inst, ctx);
            ctx.next();
            inst = com.raldaro.wcf.core.module.function.impl.AbstractFunction.JiBX_module_unmarshal_6_0(inst, ctx);
            return inst;
        }
    }
    
    
    public final void marshal(Object obj, org.jibx.runtime.IMarshallingContext ictx) throws org.jibx.runtime.JiBXException {
        // The namespace set pushed here is popped at the end, so nested writes see the module's
        // namespaces only for the length of this call.
        ictx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
        com.raldaro.wcf.core.module.function.impl.AbstractFunction inst = (com.raldaro.wcf.core.module.function.impl.AbstractFunction)obj;
        org.jibx.runtime.impl.MarshallingContext ctx = (org.jibx.runtime.impl.MarshallingContext)ictx;
        // Attributes go out before closeStartContent ends the start tag; anything written after
        // that point would land in the content. No start or end tag is written here, so the caller
        // owns the element name.
        com.raldaro.wcf.core.module.function.impl.AbstractFunction.JiBX_module_marshalAttr_6_0(inst, ctx);
        ctx.closeStartContent();
        com.raldaro.wcf.core.module.function.impl.AbstractFunction.JiBX_module_marshal_6_0(inst, ctx);
        ictx.popNamespaces();
    }
    
    
    /**
     * Accepts only this abstract type and the base entity type; any concrete function class name
     * returns false here.
     */
    public final boolean isExtension(String extname) {
        if (extname.equals("com.raldaro.wcf.core.module.function.impl.AbstractFunction") ||
            extname.equals("com.raldaro.wcf.core.module.base.BaseEntity")) {
            return true;
        } else {
            return false;
        }
    }
    
    
    public final void baseMarshal(Object obj, org.jibx.runtime.IMarshallingContext ictx) throws org.jibx.runtime.JiBXException {
        // The marshaller is found by the object's exact runtime class name, not by this abstract
        // type.
        org.jibx.runtime.IMarshaller imar = ictx.getMarshaller(obj.getClass().getName());
        // For example, a JavaImpl object gets the JavaImpl marshaller, which reports extending
        // AbstractFunction and so writes a java-function element; a marshaller that does not
        // report this causes a JiBXException instead.
        if (imar.isExtension("com.raldaro.wcf.core.module.function.impl.AbstractFunction")) {
            imar.marshal(obj, ictx);
        } else {
            throw new org.jibx.runtime.JiBXException(new StringBuffer("Mapping for type ").append(obj.getClass().getName())
                  .append(" must extend abstract mapping for type com.raldaro.wcf.core.module.function.impl.AbstractFunction").toString());
        }
    }
    
    
}

/*
 * Reads and writes the view-ref element for a ViewReferenceImpl, the only reference here with
 * nested content. unmarshal reads attributes from the start tag, then lets the class read child
 * content before passing the end tag. marshal writes the attributes, leaves the start tag open for
 * content, writes the children and emits an explicit end tag. Reading and writing both use the
 * class's module helpers. isExtension accepts only this class's full name.
 */
package com.raldaro.wcf.core.module.references.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_moduleViewReferenceImpl_access implements IUnmarshaller, IMarshaller
{

    public final boolean isPresent(IUnmarshallingContext ctx)
        throws JiBXException
    {
        return ctx.isAt(null, "view-ref");
    }
    
    public final Object unmarshal(Object obj, IUnmarshallingContext ctx)
        throws JiBXException
    {
        if (obj == null)
        {
            // A fresh instance is made only when obj is null; a supplied object is filled in
            // place.
            obj = ViewReferenceImpl.JiBX_module_newinstance_1_0((ViewReferenceImpl) obj, (UnmarshallingContext)ctx);
        }
        ViewReferenceImpl objx = (ViewReferenceImpl)obj;
        ((UnmarshallingContext)ctx).parseToStartTag(null, "view-ref");
        // Order matters: attributes can be read only while the start tag is current, and nested
        // children only after parsePastStartTag has moved beyond it.
        objx = ViewReferenceImpl.JiBX_module_unmarshalAttr_1_0(objx, (UnmarshallingContext)ctx);
        ((UnmarshallingContext)ctx).parsePastStartTag(null, "view-ref");
        
        // unmarshal nested objects
        objx = ViewReferenceImpl.JiBX_module_unmarshal_1_0(objx, (UnmarshallingContext)ctx);
        ((UnmarshallingContext)ctx).parsePastCurrentEndTag(null, "view-ref");
        return objx;
    }
    
    public final void marshal(Object obj, IMarshallingContext ctx)
        throws JiBXException
    {
        // The namespace push and pop bracket the whole element, children included.
        ctx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
        ViewReferenceImpl objx = (ViewReferenceImpl)obj;
        ((MarshallingContext)ctx).startTagAttributes(0, "view-ref");
        // Unlike the attribute-only references, the start tag is closed with closeStartContent,
        // which requires the matching endTag after the nested output.
        ViewReferenceImpl.JiBX_module_marshalAttr_1_0(objx, (MarshallingContext)ctx);
        ((MarshallingContext)ctx).closeStartContent();
        
        // marshal nested objects
        ViewReferenceImpl.JiBX_module_marshal_1_0(objx, (MarshallingContext)ctx);
        ((MarshallingContext)ctx).endTag(0, "view-ref");
        ctx.popNamespaces();
    }
    
    public final boolean isExtension(String mapping)
    {
        // True only for this exact class name; any other string returns false.
        if (!mapping.equals("com.raldaro.wcf.core.module.references.impl.ViewReferenceImpl")) return false;
        return true;
    }
    
}

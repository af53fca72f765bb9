/*
 * Reads and writes the icon-ref element for an IconReferenceImpl. Parsing checks the element name,
 * creates the object if none is given, reads attributes and steps past the end tag. Writing
 * brackets an empty icon-ref tag with a push and pop of this factory's namespaces and fills its
 * attributes through the class's module helper. isExtension accepts this exact class name only.
 */
package com.raldaro.wcf.core.module.references.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_moduleIconReferenceImpl_access implements IUnmarshaller, IMarshaller
{

    public final boolean isPresent(IUnmarshallingContext ctx)
        throws JiBXException
    {
        return ctx.isAt(null, "icon-ref");
    }
    
    public final Object unmarshal(Object obj, IUnmarshallingContext ctx)
        throws JiBXException
    {
        if (obj == null)
        {
            // Creation happens only when no target object is supplied by the caller.
            obj = IconReferenceImpl.JiBX_configTypes_newinstance_1_0((IconReferenceImpl) obj, (UnmarshallingContext)ctx);
        }
        IconReferenceImpl objx = (IconReferenceImpl)obj;
        ((UnmarshallingContext)ctx).parseToStartTag(null, "icon-ref");
        objx = IconReferenceImpl.JiBX_configTypes_unmarshalAttr_1_0(objx, (UnmarshallingContext)ctx);
        ((UnmarshallingContext)ctx).parsePastStartTag(null, "icon-ref");
        ((UnmarshallingContext)ctx).parsePastCurrentEndTag(null, "icon-ref");
        return objx;
    }
    
    public final void marshal(Object obj, IMarshallingContext ctx)
        throws JiBXException
    {
        // Must be matched by popNamespaces at the end; if an exception is thrown in between, the
        // pop is not reached.
        ctx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
        IconReferenceImpl objx = (IconReferenceImpl)obj;
        ((MarshallingContext)ctx).startTagAttributes(0, "icon-ref");
        // Attributes are written into the open start tag; closeStartEmpty then finishes it as a
        // self-closing element.
        IconReferenceImpl.JiBX_module_marshalAttr_1_0(objx, (MarshallingContext)ctx);
        ((MarshallingContext)ctx).closeStartEmpty();
        ctx.popNamespaces();
    }
    
    public final boolean isExtension(String mapping)
    {
        // Exact comparison against the fully qualified class name; a null mapping throws
        // NullPointerException.
        if (!mapping.equals("com.raldaro.wcf.core.module.references.impl.IconReferenceImpl")) return false;
        return true;
    }
    
}

/*
 * Reads and writes the association-canonical-name element for an
 * AssociationCanonicalNameReferenceImpl. unmarshal steps onto the element, has the class read its
 * attributes and leaves past the end tag. marshal opens the tag, has the class write its
 * attributes and closes it as an empty element. Reading uses the class's configTypes helpers while
 * writing uses its module helpers, so the attributes read and those written come from separate
 * methods. isExtension accepts only the fully qualified name of this class.
 */
package com.raldaro.wcf.core.module.references.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_moduleAssociationCanonicalNameReferenceImpl_access implements IUnmarshaller, IMarshaller
{

    public final boolean isPresent(IUnmarshallingContext ctx)
        throws JiBXException
    {
        return ctx.isAt(null, "association-canonical-name");
    }
    
    public final Object unmarshal(Object obj, IUnmarshallingContext ctx)
        throws JiBXException
    {
        if (obj == null)
        {
            // A null obj gets a fresh instance; otherwise the caller's object is filled in place.
            obj = AssociationCanonicalNameReferenceImpl.JiBX_configTypes_newinstance_1_0((AssociationCanonicalNameReferenceImpl) obj, (UnmarshallingContext)ctx);
        }
        AssociationCanonicalNameReferenceImpl objx = (AssociationCanonicalNameReferenceImpl)obj;
        ((UnmarshallingContext)ctx).parseToStartTag(null, "association-canonical-name");
        objx = AssociationCanonicalNameReferenceImpl.JiBX_configTypes_unmarshalAttr_1_0(objx, (UnmarshallingContext)ctx);
        ((UnmarshallingContext)ctx).parsePastStartTag(null, "association-canonical-name");
        ((UnmarshallingContext)ctx).parsePastCurrentEndTag(null, "association-canonical-name");
        return objx;
    }
    
    public final void marshal(Object obj, IMarshallingContext ctx)
        throws JiBXException
    {
        // The namespaces named by this factory string are pushed before any tag is written and
        // popped at the end, so the two calls must stay paired.
        ctx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
        AssociationCanonicalNameReferenceImpl objx = (AssociationCanonicalNameReferenceImpl)obj;
        ((MarshallingContext)ctx).startTagAttributes(0, "association-canonical-name");
        AssociationCanonicalNameReferenceImpl.JiBX_module_marshalAttr_1_0(objx, (MarshallingContext)ctx);
        ((MarshallingContext)ctx).closeStartEmpty();
        ctx.popNamespaces();
    }
    
    public final boolean isExtension(String mapping)
    {
        // True only for an exact, case-sensitive match of this class name; a null mapping throws
        // NullPointerException.
        if (!mapping.equals("com.raldaro.wcf.core.module.references.impl.AssociationCanonicalNameReferenceImpl")) return false;
        return true;
    }
    
}

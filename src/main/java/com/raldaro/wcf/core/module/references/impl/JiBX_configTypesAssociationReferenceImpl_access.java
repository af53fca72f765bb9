/*
 * Reads an association-ref element into an AssociationReferenceImpl. The runtime can call
 * isPresent to see whether the parser is on that element, then unmarshal, which fills the object
 * from the element's attributes alone.
 */
package com.raldaro.wcf.core.module.references.impl;

import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_configTypesAssociationReferenceImpl_access implements IUnmarshaller
{

    public final boolean isPresent(IUnmarshallingContext ctx)
        throws JiBXException
    {
        return ctx.isAt(null, "association-ref");
    }
    
    public final Object unmarshal(Object obj, IUnmarshallingContext ctx)
        throws JiBXException
    {
        // A caller may pass an existing object to fill; a new instance is made only when obj is
        // null.
        if (obj == null)
        {
            obj = AssociationReferenceImpl.JiBX_configTypes_newinstance_1_0((AssociationReferenceImpl) obj, (UnmarshallingContext)ctx);
        }
        AssociationReferenceImpl objx = (AssociationReferenceImpl)obj;
        ((UnmarshallingContext)ctx).parseToStartTag(null, "association-ref");
        // Attributes belong to the start tag, so they must be read here, before parsePastStartTag
        // moves the parser beyond it.
        objx = AssociationReferenceImpl.JiBX_configTypes_unmarshalAttr_1_0(objx, (UnmarshallingContext)ctx);
        ((UnmarshallingContext)ctx).parsePastStartTag(null, "association-ref");
        ((UnmarshallingContext)ctx).parsePastCurrentEndTag(null, "association-ref");
        // The returned reference is the object built or filled by the attribute step, not
        // necessarily the one passed in.
        return objx;
    }
    
}

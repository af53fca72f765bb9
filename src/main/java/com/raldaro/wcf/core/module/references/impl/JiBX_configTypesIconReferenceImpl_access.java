/*
 * Turns an icon-ref element into an IconReferenceImpl. isPresent tests the current element name,
 * and unmarshal fills the object from attributes only.
 */
package com.raldaro.wcf.core.module.references.impl;

import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_configTypesIconReferenceImpl_access implements IUnmarshaller
{

    public final boolean isPresent(IUnmarshallingContext ctx)
        throws JiBXException
    {
        // Example: on an icon-ref start tag this returns true; on a function-ref start tag it
        // returns false.
        return ctx.isAt(null, "icon-ref");
    }
    
    public final Object unmarshal(Object obj, IUnmarshallingContext ctx)
        throws JiBXException
    {
        if (obj == null)
        {
            obj = IconReferenceImpl.JiBX_configTypes_newinstance_1_0((IconReferenceImpl) obj, (UnmarshallingContext)ctx);
        }
        IconReferenceImpl objx = (IconReferenceImpl)obj;
        ((UnmarshallingContext)ctx).parseToStartTag(null, "icon-ref");
        objx = IconReferenceImpl.JiBX_configTypes_unmarshalAttr_1_0(objx, (UnmarshallingContext)ctx);
        ((UnmarshallingContext)ctx).parsePastStartTag(null, "icon-ref");
        ((UnmarshallingContext)ctx).parsePastCurrentEndTag(null, "icon-ref");
        return objx;
    }
    
}

/*
 * Reads a function-ref element into a FunctionReferenceImpl. isPresent reports whether the parser
 * is on that element, and unmarshal creates or reuses the target, reads its attributes and then
 * steps past the element's end.
 */
package com.raldaro.wcf.core.module.references.impl;

import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_configTypesFunctionReferenceImpl_access implements IUnmarshaller
{

    public final boolean isPresent(IUnmarshallingContext ctx)
        throws JiBXException
    {
        return ctx.isAt(null, "function-ref");
    }
    
    public final Object unmarshal(Object obj, IUnmarshallingContext ctx)
        throws JiBXException
    {
        if (obj == null)
        {
            obj = FunctionReferenceImpl.JiBX_configTypes_newinstance_1_0((FunctionReferenceImpl) obj, (UnmarshallingContext)ctx);
        }
        // A non-null obj of another type fails here with ClassCastException, as does a context
        // that is not an UnmarshallingContext.
        FunctionReferenceImpl objx = (FunctionReferenceImpl)obj;
        ((UnmarshallingContext)ctx).parseToStartTag(null, "function-ref");
        // Must run before parsePastStartTag, while the start tag and its attributes are still
        // current.
        objx = FunctionReferenceImpl.JiBX_configTypes_unmarshalAttr_1_0(objx, (UnmarshallingContext)ctx);
        ((UnmarshallingContext)ctx).parsePastStartTag(null, "function-ref");
        ((UnmarshallingContext)ctx).parsePastCurrentEndTag(null, "function-ref");
        return objx;
    }
    
}

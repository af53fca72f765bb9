package com.raldaro.wcf.core.module.query;

import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * Reader for a "parameter-reference" element that carries only attributes. It uses
 * ParameterReferenceImpl's configTypes methods and has no marshal side.
 */
public class JiBX_configTypesParameterReferenceImpl_access implements IUnmarshaller
{
    //~ Methods --------------------------------------------------------------------------------------------------------

    /**
     * Test if the present position matches the expected element name.
     *
     * @param ictx
     * @return <code>true</code> if at target name, <code>false</code> otherwise
     * @throws org.jibx.runtime.JiBXException on an unrecoverable error
     */
    @Override
    public final boolean isPresent(IUnmarshallingContext ictx)
        throws org.jibx.runtime.JiBXException
    {
        return ictx.isAt(null, "parameter-reference");
    }

    /**
     * Implements the method to unmarshal an object from an XML document.
     *
     * @param obj
     * @param ictx
     * @return the object represented by the XML document
     * @throws org.jibx.runtime.JiBXException on an unrecoverable error
     */
    @Override
    public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws org.jibx.runtime.JiBXException
    {
        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        ParameterReferenceImpl obj_ = (ParameterReferenceImpl)obj;

        if (obj_ == null)
        {

            // no object available, create new using default constructor
            obj_ = ParameterReferenceImpl.JiBX_configTypes_newinstance_1_0(obj_, ctx);
        }

        // first unmarshal attributes for element
        ctx.parseToStartTag(null, "parameter-reference");
        obj_ = ParameterReferenceImpl.JiBX_configTypes_unmarshalAttr_1_0(obj_, ctx);
        ctx.parsePastStartTag(null, "parameter-reference");
        // No child content is read into the object; parsing simply moves past the element's end
        // tag.
        ctx.parsePastCurrentEndTag(null, "parameter-reference");
        return obj_;

    }
}

package com.raldaro.wcf.core.module.query;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * Reads and writes "parameter-reference". Reading uses ParameterReferenceImpl's configTypes
 * attribute method while writing uses its module attribute method, so a change to one mapping does
 * not carry over to the other. JiBX_configTypesParameterReferenceImpl_access reads the same
 * element name.
 */
public class JiBX_moduleParameterReferenceImpl_access implements IUnmarshaller, IMarshaller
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
        // No child content is read into the object; parsing simply moves past the end tag.
        ctx.parsePastCurrentEndTag(null, "parameter-reference");
        return obj_;

    }

    public final void marshal(Object obj, IMarshallingContext ictx) throws org.jibx.runtime.JiBXException
    {
        MarshallingContext ctx = (MarshallingContext)ictx;
        ParameterReferenceImpl obj_ = (ParameterReferenceImpl)obj;

        // push namespaces for element
        ictx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");

        // start element output
        ctx.startTagAttributes(0, "parameter-reference");

        // marshal attributes for element
        ParameterReferenceImpl.JiBX_module_marshalAttr_1_0(obj_, ctx);

        // check for any empty content
        ctx.closeStartEmpty();

        // pop namespaces after element
        ictx.popNamespaces();
    }


    /**
     * True only for this exact class name.
     */
    public final boolean isExtension(String type)
    {
        if (!type.equals("com.raldaro.wcf.core.module.query.ParameterReferenceImpl"))
            return false;

        return true;
    }

}

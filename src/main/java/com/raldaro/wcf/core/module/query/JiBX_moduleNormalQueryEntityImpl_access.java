package com.raldaro.wcf.core.module.query;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * Reads and writes the "query" element for NormalQueryEntityImpl. This element name is separate
 * from the "query" attribute that a derived-query uses to name its base.
 */
public class JiBX_moduleNormalQueryEntityImpl_access implements IUnmarshaller, IMarshaller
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
        return ictx.isAt(null, "query");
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
        NormalQueryEntityImpl obj_ = (NormalQueryEntityImpl)obj;

        if (obj_ == null)
        {

            // no object available, create new using default constructor
            obj_ = NormalQueryEntityImpl.JiBX_module_newinstance_7_0(obj_, ctx);
        }

        // first unmarshal attributes for element
        ctx.parseToStartTag(null, "query");
        // Attributes are read while the start tag is current, before the parser moves past it.
        obj_ = NormalQueryEntityImpl.JiBX_module_unmarshalAttr_7_0(obj_, ctx);
        ctx.parsePastStartTag(null, "query");
        // Child content is read next, before the end tag is consumed.
        obj_ = NormalQueryEntityImpl.JiBX_module_unmarshal_7_0(obj_, ctx);
        ctx.parsePastCurrentEndTag(null, "query");
        return obj_;

    }

    public final void marshal(Object obj, IMarshallingContext ictx) throws org.jibx.runtime.JiBXException
    {
        MarshallingContext ctx = (MarshallingContext)ictx;
        NormalQueryEntityImpl obj_ = (NormalQueryEntityImpl)obj;

        // push namespaces for element
        ictx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");

        // start element output
        ctx.startTagAttributes(0, "query");

        // marshal attributes for element
        NormalQueryEntityImpl.JiBX_module_marshalAttr_7_0(obj_, ctx);

        // marshal content for element
        ctx.closeStartContent();
        NormalQueryEntityImpl.JiBX_module_marshal_7_0(obj_, ctx);

        // close element content and output end tag
        ctx.endTag(0, "query");

        // pop namespaces after element
        ictx.popNamespaces();
    }


    /**
     * Accepts this class name plus QueryEntityImpl and BaseEntity; any other name returns false.
     */
    public final boolean isExtension(String type)
    {
        if (!type.equals("com.raldaro.wcf.core.module.query.NormalQueryEntityImpl")
                && !type.equals("com.raldaro.wcf.core.module.query.QueryEntityImpl")
                && !type.equals("com.raldaro.wcf.core.module.base.BaseEntity"))
            return false;

        return true;
    }

}

package com.raldaro.wcf.core.module.query;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * Reads and writes the "derived-query" element. Attributes come from the class's _7_0 attribute
 * methods and child content from its _7_0 content methods.
 */
public class JiBX_moduleDerivedQueryEntityImpl_access implements IUnmarshaller, IMarshaller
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
        return ictx.isAt(null, "derived-query");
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
        DerivedQueryEntityImpl obj_ = (DerivedQueryEntityImpl)obj;

        if (obj_ == null)
        {

            // no object available, create new using default constructor
            obj_ = DerivedQueryEntityImpl.JiBX_module_newinstance_7_0(obj_, ctx);
        }

        // first unmarshal attributes for element
        ctx.parseToStartTag(null, "derived-query");
        // The attributes, including the inherited ones and "query", are read before moving past
        // the start tag, because they are only readable while the start tag is current.
        obj_ = DerivedQueryEntityImpl.JiBX_module_unmarshalAttr_7_0(obj_, ctx);
        ctx.parsePastStartTag(null, "derived-query");
        // Child elements are read between the start tag and the end tag.
        obj_ = DerivedQueryEntityImpl.JiBX_module_unmarshal_7_0(obj_, ctx);
        ctx.parsePastCurrentEndTag(null, "derived-query");
        return obj_;

    }

    public final void marshal(Object obj, IMarshallingContext ictx) throws org.jibx.runtime.JiBXException
    {
        MarshallingContext ctx = (MarshallingContext)ictx;
        DerivedQueryEntityImpl obj_ = (DerivedQueryEntityImpl)obj;

        // push namespaces for element
        ictx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");

        // start element output
        ctx.startTagAttributes(0, "derived-query");

        // marshal attributes for element
        DerivedQueryEntityImpl.JiBX_module_marshalAttr_7_0(obj_, ctx);

        // marshal content for element
        ctx.closeStartContent();
        DerivedQueryEntityImpl.JiBX_module_marshal_7_0(obj_, ctx);

        // close element content and output end tag
        ctx.endTag(0, "derived-query");

        // pop namespaces after element
        ictx.popNamespaces();
    }


    /**
     * Accepts this class name plus QueryEntityImpl and BaseEntity; any other name returns false.
     */
    public final boolean isExtension(String type)
    {
        if (!type.equals("com.raldaro.wcf.core.module.query.DerivedQueryEntityImpl")
                && !type.equals("com.raldaro.wcf.core.module.query.QueryEntityImpl")
                && !type.equals("com.raldaro.wcf.core.module.base.BaseEntity"))
            return false;

        return true;
    }

}

package com.raldaro.wcf.core.module.query;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * Reads and writes "datasource-root-reference", an element whose data lives entirely in its
 * attributes and has no child content.
 */
public class JiBX_moduleDataSourceRootReferenceImpl_access implements IUnmarshaller, IMarshaller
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
        return ictx.isAt(null, "datasource-root-reference");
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
        DataSourceRootReferenceImpl obj_ = (DataSourceRootReferenceImpl)obj;

        if (obj_ == null)
        {

            // no object available, create new using default constructor
            obj_ = DataSourceRootReferenceImpl.JiBX_module_newinstance_1_0(obj_, ctx);
        }

        // first unmarshal attributes for element
        ctx.parseToStartTag(null, "datasource-root-reference");
        // Attributes must be read while positioned on the start tag, so this call comes before
        // parsePastStartTag.
        obj_ = DataSourceRootReferenceImpl.JiBX_module_unmarshalAttr_1_0(obj_, ctx);
        ctx.parsePastStartTag(null, "datasource-root-reference");
        ctx.parsePastCurrentEndTag(null, "datasource-root-reference");
        return obj_;

    }

    /**
     * Namespaces from the JiBX_moduleFactory binding are pushed for this element and popped
     * afterwards, so they do not stay in scope for sibling elements.
     */
    public final void marshal(Object obj, IMarshallingContext ictx) throws org.jibx.runtime.JiBXException
    {
        MarshallingContext ctx = (MarshallingContext)ictx;
        DataSourceRootReferenceImpl obj_ = (DataSourceRootReferenceImpl)obj;

        // push namespaces for element
        ictx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");

        // start element output
        ctx.startTagAttributes(0, "datasource-root-reference");

        // marshal attributes for element
        DataSourceRootReferenceImpl.JiBX_module_marshalAttr_1_0(obj_, ctx);

        // check for any empty content
        ctx.closeStartEmpty();

        // pop namespaces after element
        ictx.popNamespaces();
    }


    /**
     * True only for this exact class name; no base type names are accepted.
     */
    public final boolean isExtension(String type)
    {
        if (!type.equals("com.raldaro.wcf.core.module.query.DataSourceRootReferenceImpl"))
            return false;

        return true;
    }

}

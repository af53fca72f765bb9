package com.raldaro.wcf.core.types;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * JiBX binding code for {@link com.raldaro.wcf.core.types.RichText}.
 *
 * @see com.raldaro.wcf.core.types.RichText
 */
public class JiBX_timeRangesRichText_access implements IUnmarshaller, IMarshaller
{

    /**
     * Access method for <code>isPresent()</code>.
     *
     * @param ictx unmarshalling context
     * @return presence flag
     * @exception JiBXException on unmarshalling error
     */
	public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException 
    {
        boolean flag = false;

        if (ictx.isAt(null, "rich-text")) {
            flag = true;
        } else {
            flag = false;
        }
        return flag;
    }

    /**
     * Access method for <code>unmarshal()</code>.
     *
     * @param obj unmarshalled object
     * @param ictx unmarshalling context
     * @return unmarshalled object
     * @exception JiBXException on unmarshalling error
     */
	public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException 
    {
        // default create or recycle instance
        if (obj == null) {
            obj = RichText.JiBX_configTypes_newinstance_1_0(null, (UnmarshallingContext)ictx);
        }
        RichText inst = (RichText)obj;
        ((UnmarshallingContext)ictx).parseToStartTag(null, "rich-text");

        // unmarshal attributes from element definition
        inst = RichText.JiBX_configTypes_unmarshalAttr_1_0(inst, (UnmarshallingContext)ictx);
        ((UnmarshallingContext)ictx).parsePastStartTag(null, "rich-text");

        // unmarshal content
        inst = RichText.JiBX_configTypes_unmarshal_1_0(inst, (UnmarshallingContext)ictx);

        // exit element
        ((UnmarshallingContext)ictx).parsePastCurrentEndTag(null, "rich-text");
        return inst;
    }

    /**
     * Access method for <code>marshal()</code>.
     *
     * @param obj object to be marshalled
     * @param octx marshalling context
     * @exception JiBXException on marshalling error
     */
	public final void marshal(Object obj, IMarshallingContext octx) throws JiBXException 
    {
        octx.pushNamespaces("com.raldaro.wcf.core.timerange.JiBX_timeRangesFactory");
        RichText inst = (RichText)obj;
        // start tag for checked element definition
        ((org.jibx.runtime.impl.MarshallingContext)octx)
            .startTagAttributes(0, "rich-text");

        // writing attribute values for checked attribute definitions
        RichText.JiBX_module_marshalAttr_1_0(inst, (MarshallingContext)octx);
        ((org.jibx.runtime.impl.MarshallingContext)octx).closeStartContent();
        // content and end of element
        RichText.JiBX_module_marshal_1_0(inst, (MarshallingContext)octx);
        ((org.jibx.runtime.impl.MarshallingContext)octx).endTag(0, "rich-text");
        octx.popNamespaces();
    }

    /**
     * Helper method to check expected extension names.
     *
     * @param type extension type name
     * @return flag indicating if extension type name can be set
     */
    public final boolean isExtension(String type) {
        boolean flag = false;

        if (!type.equals("com.raldaro.wcf.core.types.RichText")) {
            flag = false;
        } else {
            flag = true;
        }
        return flag;
    }

    
}

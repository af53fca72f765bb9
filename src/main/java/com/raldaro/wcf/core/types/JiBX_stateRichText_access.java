/*
 * Reads and writes a RichText as a rich-text element for the state binding, with attributes on the
 * start tag and a body between the tags. Reading fills a supplied or new RichText with the
 * configTypes helpers. Writing uses the module helpers under the state factory's namespaces.
 * isExtension names the type served.
 */
package com.raldaro.wcf.core.types;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

// Direct mapping access class for unmarshalling.
public class JiBX_stateRichText_access implements IUnmarshaller, IMarshaller {
    // Required field or property accessor method.
    public final boolean isPresent(IUnmarshallingContext ictx)
        throws JiBXException {
        return ictx.isAt(null, "rich-text");
    }
    
    // Unmarshalling method from extension instance.
    public final Object unmarshal(Object inst, IUnmarshallingContext ictx)
        throws JiBXException {
        // Because of this cast, the method works only with the UnmarshallingContext
        // implementation; any other IUnmarshallingContext gives ClassCastException.
        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        if (inst == null) {
            inst = RichText.JiBX_configTypes_newinstance_1_0(null, ctx);
        }
        ctx.parseToStartTag(null, "rich-text");
        inst = RichText.JiBX_configTypes_unmarshalAttr_1_0((RichText)inst, ctx);
        ctx.parsePastStartTag(null, "rich-text");
        inst = RichText.JiBX_configTypes_unmarshal_1_0((RichText)inst, ctx);
        ctx.parsePastCurrentEndTag(null, "rich-text");
        return inst;
    }
    
    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
    	MarshallingContext ctx = (MarshallingContext)ictx;
    	ctx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_stateFactory");
        RichText object = (RichText)obj;
        ctx.startTagAttributes(0, "rich-text");
        RichText.JiBX_module_marshalAttr_1_0(object, ctx);
        // Closes the start tag but keeps the element open, so the body helper writes inside it
        // before endTag runs.
        ctx.closeStartContent();
        RichText.JiBX_module_marshal_1_0(object, ctx);
        ctx.endTag(0, "rich-text");
        ctx.popNamespaces();
    }
    
    // Package access extension helper method.
    public final boolean isExtension(String type) {
        // Exact, case-sensitive equality; a null type throws NullPointerException.
        if (!type.equals("com.raldaro.wcf.core.types.RichText")) {
            return false;
        } else {
            return true;
        }
    }
}

/*
 * Converts ConditionsAndImpl to and from an element named and, using the namespace set of the
 * JiBX_settingsFactory binding when writing. The element has no attributes, so reading skips
 * straight past the start tag, hands the nested content to the condition class, and then consumes
 * the end tag. Writing mirrors that order, giving <and>…</and>, and pushes and pops the namespace
 * set around the whole element.
 */
package com.raldaro.wcf.core.conditions;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_settingsConditionsAndImpl_access
 implements IUnmarshaller, IMarshaller
{
    
    
    /**
     * Only an exact match on either class name gives true; subclasses and a null argument do not
     * (null throws NullPointerException).
     */
    public final boolean isExtension(String type) {
        return type.equals("com.raldaro.wcf.core.conditions.ConditionsAndImpl")
            || type.equals("com.raldaro.wcf.data.query.Condition");
    }
    
    public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
        // A read-only check for a start tag named and with no namespace; the parser position does
        // not change.
        return ctx.isAt(null, "and");
    }
    
    public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
        // Get unmarshalling context:
        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        // Create a new object if object is null:
        if(obj==null) obj = ConditionsAndImpl.JiBX_configTypes_newinstance_2_0(null,ctx);
        ConditionsAndImpl thisObject = (ConditionsAndImpl)obj;
        // No attributes are read, so the parser can move past the start tag at once.
        ctx.parsePastStartTag(null, "and");
        thisObject = ConditionsAndImpl.JiBX_configTypes_unmarshal_2_0(thisObject, ctx);
        // Fails if the parser is not on the closing tag of this element after the content has been
        // read.
        ctx.parsePastCurrentEndTag(null, "and");
        return thisObject;
    }
    
    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        // Must stay paired with the popNamespaces call after endTag.
        ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_settingsFactory");
        ConditionsAndImpl thisObject = (ConditionsAndImpl)obj;
        MarshallingContext ctx = (MarshallingContext)ictx;
        ctx.startTag(0, "and");
        ConditionsAndImpl.JiBX_module_marshal_2_0(thisObject, ctx);
        ctx.endTag(0, "and");
        ictx.popNamespaces();
    }
}

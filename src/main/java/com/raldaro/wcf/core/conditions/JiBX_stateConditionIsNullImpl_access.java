/*
 * Converts ConditionIsNullImpl to and from an element named is-null, which has no attributes,
 * using the namespace set of the JiBX_stateFactory binding when writing. Reading moves past the
 * start tag, lets the condition class read the nested content, and then consumes the end tag.
 * Writing mirrors that order and surrounds it with a namespace push and pop, giving
 * <is-null>…</is-null>.
 */
package com.raldaro.wcf.core.conditions;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_stateConditionIsNullImpl_access
 implements IUnmarshaller, IMarshaller
{
    
    
    /**
     * Only an exact match on either class name gives true; subclasses and a null argument do not
     * (null throws NullPointerException).
     */
    public final boolean isExtension(String type) {
        return type.equals("com.raldaro.wcf.core.conditions.ConditionIsNullImpl")
            || type.equals("com.raldaro.wcf.data.query.Condition");
    }
    
    public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
        return ctx.isAt(null, "is-null");
    }
    
    public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
        // Get unmarshalling context:
        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        // Create a new object if object is null:
        if(obj==null) obj = ConditionIsNullImpl.JiBX_configTypes_newinstance_1_0(null,ctx);
        ConditionIsNullImpl thisObject = (ConditionIsNullImpl)obj;
        // No attributes are read, so the parser moves straight past the start tag.
        ctx.parsePastStartTag(null, "is-null");
        // Keeps the instance the helper returns in place of the one passed in.
        thisObject = ConditionIsNullImpl.JiBX_configTypes_unmarshal_1_0(thisObject, ctx);
        // Fails if the parser is not at this element's closing tag after the content.
        ctx.parsePastCurrentEndTag(null, "is-null");
        return thisObject;
    }
    
    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        // Must stay paired with the popNamespaces call below.
        ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_stateFactory");
        ConditionIsNullImpl thisObject = (ConditionIsNullImpl)obj;
        MarshallingContext ctx = (MarshallingContext)ictx;
        ctx.startTag(0, "is-null");
        ConditionIsNullImpl.JiBX_module_marshal_1_0(thisObject, ctx);
        ctx.endTag(0, "is-null");
        ictx.popNamespaces();
    }
}

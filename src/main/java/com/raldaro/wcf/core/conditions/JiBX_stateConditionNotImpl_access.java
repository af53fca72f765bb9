/*
 * Converts ConditionNotImpl to and from an element named not, which has no attributes, using the
 * namespace set of the JiBX_stateFactory binding when writing. unmarshal moves past the start tag,
 * lets the condition class read the nested content, and then consumes the matching end tag.
 * marshal writes start tag, the class's content and end tag in that order, giving <not>…</not>.
 */
package com.raldaro.wcf.core.conditions;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_stateConditionNotImpl_access
 implements IUnmarshaller, IMarshaller
{
    
    
    /**
     * Returns true only for these two exact class names; a null argument throws
     * NullPointerException.
     */
    public final boolean isExtension(String type) {
        return type.equals("com.raldaro.wcf.core.conditions.ConditionNotImpl")
            || type.equals("com.raldaro.wcf.data.query.Condition");
    }
    
    public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
        return ctx.isAt(null, "not");
    }
    
    public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
        // Get unmarshalling context:
        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        // Create a new object if object is null:
        if(obj==null) obj = ConditionNotImpl.JiBX_configTypes_newinstance_1_0(null,ctx);
        // A non-null obj of any other type throws ClassCastException here.
        ConditionNotImpl thisObject = (ConditionNotImpl)obj;
        ctx.parsePastStartTag(null, "not");
        // Keeps whichever instance the helper returns.
        thisObject = ConditionNotImpl.JiBX_configTypes_unmarshal_1_0(thisObject, ctx);
        ctx.parsePastCurrentEndTag(null, "not");
        return thisObject;
    }
    
    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        // The pushed namespaces apply only until popNamespaces, which means they cover the element
        // and its nested content.
        ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_stateFactory");
        ConditionNotImpl thisObject = (ConditionNotImpl)obj;
        MarshallingContext ctx = (MarshallingContext)ictx;
        ctx.startTag(0, "not");
        ConditionNotImpl.JiBX_module_marshal_1_0(thisObject, ctx);
        ctx.endTag(0, "not");
        ictx.popNamespaces();
    }
}

/*
 * Converts ConditionsOrImpl to and from an element named or, using the namespace set of the
 * JiBX_settingsFactory binding when writing. unmarshal creates an instance only when none is
 * supplied, moves past the start tag because there are no attributes, lets the condition class
 * read the content, and then consumes the end tag. marshal writes start tag, content and end tag
 * in that order, giving <or>…</or>.
 */
package com.raldaro.wcf.core.conditions;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_settingsConditionsOrImpl_access
 implements IUnmarshaller, IMarshaller
{
    
    
    /**
     * Returns true only for these two exact class names; a null argument throws
     * NullPointerException.
     */
    public final boolean isExtension(String type) {
        return type.equals("com.raldaro.wcf.core.conditions.ConditionsOrImpl")
            || type.equals("com.raldaro.wcf.data.query.Condition");
    }
    
    public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
        return ctx.isAt(null, "or");
    }
    
    public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
        // Get unmarshalling context:
        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        // Create a new object if object is null:
        if(obj==null) obj = ConditionsOrImpl.JiBX_configTypes_newinstance_2_0(null,ctx);
        ConditionsOrImpl thisObject = (ConditionsOrImpl)obj;
        // The element carries no attributes, so nothing is read before the parser moves past the
        // start tag.
        ctx.parsePastStartTag(null, "or");
        // Keeps whichever instance the helper returns.
        thisObject = ConditionsOrImpl.JiBX_configTypes_unmarshal_2_0(thisObject, ctx);
        ctx.parsePastCurrentEndTag(null, "or");
        return thisObject;
    }
    
    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        // This push must be undone by popNamespaces, which runs only if the writing in between
        // does not throw.
        ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_settingsFactory");
        ConditionsOrImpl thisObject = (ConditionsOrImpl)obj;
        MarshallingContext ctx = (MarshallingContext)ictx;
        ctx.startTag(0, "or");
        ConditionsOrImpl.JiBX_module_marshal_2_0(thisObject, ctx);
        ctx.endTag(0, "or");
        ictx.popNamespaces();
    }
}

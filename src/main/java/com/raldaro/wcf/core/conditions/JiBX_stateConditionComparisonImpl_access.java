/*
 * Converts ConditionComparisonImpl to and from an element named comparison that has both
 * attributes and nested content, using the namespace set of the JiBX_stateFactory binding when
 * writing. Reading and writing follow the same order: attributes first, then content, then the end
 * tag. On output this gives <comparison ...>…</comparison>.
 */
package com.raldaro.wcf.core.conditions;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_stateConditionComparisonImpl_access
 implements IUnmarshaller, IMarshaller
{
    
    
    /**
     * Returns true only for these two exact class names; a null argument throws
     * NullPointerException.
     */
    public final boolean isExtension(String type) {
        return type.equals("com.raldaro.wcf.core.conditions.ConditionComparisonImpl")
            || type.equals("com.raldaro.wcf.data.query.Condition");
    }
    
    public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
        return ctx.isAt(null, "comparison");
    }
    
    public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
        // Get unmarshalling context:
        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        // Create a new object if object is null:
        if(obj==null) obj = ConditionComparisonImpl.JiBX_configTypes_newinstance_1_0(null,ctx);
        ConditionComparisonImpl thisObject = (ConditionComparisonImpl)obj;
        // parseToStartTag leaves the parser on the start tag so that its attributes can still be
        // read on the next line.
        ctx.parseToStartTag(null, "comparison");
        thisObject = ConditionComparisonImpl.JiBX_configTypes_unmarshalAttr_1_0(thisObject, ctx);
        // Content can only be read once the parser has moved past the start tag, so this call must
        // come between the attribute read and the content read.
        ctx.parsePastStartTag(null, "comparison");
        thisObject = ConditionComparisonImpl.JiBX_configTypes_unmarshal_1_0(thisObject, ctx);
        ctx.parsePastCurrentEndTag(null, "comparison");
        return thisObject;
    }
    
    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_stateFactory");
        ConditionComparisonImpl thisObject = (ConditionComparisonImpl)obj;
        MarshallingContext ctx = (MarshallingContext)ictx;
        // The start tag is left open so that the attribute writer can add attributes to it.
        ctx.startTagAttributes(0, "comparison");
        ConditionComparisonImpl.JiBX_module_marshalAttr_1_0(thisObject, ctx);
        // Ends the start tag with content to follow. Every attribute must already be written,
        // since none can be added after this call.
        ctx.closeStartContent();
        ConditionComparisonImpl.JiBX_module_marshal_1_0(thisObject, ctx);
        ctx.endTag(0, "comparison");
        ictx.popNamespaces();
    }
}

/*
 * Reads and writes ConditionNotImpl as a "not" element in the report binding. Only child content
 * is exchanged: in each direction the start and end tags frame a call to a static ConditionNotImpl
 * helper, and unmarshal fills either the object passed in or a new one.
 */
package com.raldaro.wcf.core.conditions;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_reportConditionNotImpl_access implements IUnmarshaller, IMarshaller {
   
    public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
        return ctx.isAt(null, "not");
    }

    public final Object unmarshal(Object old, IUnmarshallingContext ictx) throws JiBXException {
        ConditionNotImpl obj = null;
        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        
        if (old == null) {
            obj = ConditionNotImpl.JiBX_configTypes_newinstance_1_0(obj, ctx);
        } else {
            obj = (ConditionNotImpl)old;
        }
        // Moving past the start tag first puts the parser on the children that the helper reads.
        ctx.parsePastStartTag(null, "not");
        obj = ConditionNotImpl.JiBX_configTypes_unmarshal_1_0(obj, ctx);
        ctx.parsePastCurrentEndTag(null, "not");
        return obj;
    }

    /**
     * Expects obj to be a ConditionNotImpl; any other type throws ClassCastException at the cast.
     */
    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        ictx.pushNamespaces("com.raldaro.wcf.core.util.JiBX_reportFactory");
        ConditionNotImpl mobj = (ConditionNotImpl)obj;
        MarshallingContext ctx = (MarshallingContext)ictx;
        ctx.startTag(0, "not");
        ConditionNotImpl.JiBX_module_marshal_1_0(mobj, ctx);
        ctx.endTag(0, "not");
        ictx.popNamespaces();
    }

    public final boolean isExtension(String uri) {
        // Accepts the class's own name and the Condition name and nothing else.
        return (uri.equals("com.raldaro.wcf.core.conditions.ConditionNotImpl") ||
            uri.equals("com.raldaro.wcf.data.query.Condition"));
    }

}

/*
 * Converts ConditionsAndImpl to and from an "and" element under the report binding. Both
 * directions rely on the _2_0 helpers of ConditionsAndImpl to create the instance and handle
 * content; this class handles only the surrounding tags and the namespace switch.
 */
package com.raldaro.wcf.core.conditions;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_reportConditionsAndImpl_access implements IUnmarshaller, IMarshaller {
   
    public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
        return ctx.isAt(null, "and");
    }

    /**
     * When old is null, a new ConditionsAndImpl comes from the newinstance helper; otherwise old
     * is cast and filled.
     */
    public final Object unmarshal(Object old, IUnmarshallingContext ictx) throws JiBXException {
        ConditionsAndImpl obj = null;
        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        
        if (old == null) {
            obj = ConditionsAndImpl.JiBX_configTypes_newinstance_2_0(obj, ctx);
        } else {
            obj = (ConditionsAndImpl)old;
        }
        ctx.parsePastStartTag(null, "and");
        obj = ConditionsAndImpl.JiBX_configTypes_unmarshal_2_0(obj, ctx);
        // Consumes the closing "and" tag, so the caller's parse resumes after this element.
        ctx.parsePastCurrentEndTag(null, "and");
        return obj;
    }

    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        // Must stay paired with popNamespaces so that the caller's namespace table is restored.
        ictx.pushNamespaces("com.raldaro.wcf.core.util.JiBX_reportFactory");
        ConditionsAndImpl mobj = (ConditionsAndImpl)obj;
        MarshallingContext ctx = (MarshallingContext)ictx;
        ctx.startTag(0, "and");
        ConditionsAndImpl.JiBX_module_marshal_2_0(mobj, ctx);
        ctx.endTag(0, "and");
        ictx.popNamespaces();
    }

    public final boolean isExtension(String uri) {
        return (uri.equals("com.raldaro.wcf.core.conditions.ConditionsAndImpl") ||
            uri.equals("com.raldaro.wcf.data.query.Condition"));
    }

}

/*
 * Converts ConditionsOrImpl to and from an "or" element for the report binding, using the same tag
 * framing as the "and" element but a different element name and target class. The _2_0 helpers on
 * ConditionsOrImpl create the instance and carry all of the content.
 */
package com.raldaro.wcf.core.conditions;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_reportConditionsOrImpl_access implements IUnmarshaller, IMarshaller {
   
    public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
        return ctx.isAt(null, "or");
    }

    /**
     * Returns old itself when one is supplied, after refilling it from the XML; an old of the
     * wrong type fails the cast.
     */
    public final Object unmarshal(Object old, IUnmarshallingContext ictx) throws JiBXException {
        ConditionsOrImpl obj = null;
        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        
        if (old == null) {
            obj = ConditionsOrImpl.JiBX_configTypes_newinstance_2_0(obj, ctx);
        } else {
            obj = (ConditionsOrImpl)old;
        }
        ctx.parsePastStartTag(null, "or");
        obj = ConditionsOrImpl.JiBX_configTypes_unmarshal_2_0(obj, ctx);
        ctx.parsePastCurrentEndTag(null, "or");
        return obj;
    }

    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        ictx.pushNamespaces("com.raldaro.wcf.core.util.JiBX_reportFactory");
        ConditionsOrImpl mobj = (ConditionsOrImpl)obj;
        MarshallingContext ctx = (MarshallingContext)ictx;
        // No attributes are written, so a complete start tag goes out before the content helper
        // runs.
        ctx.startTag(0, "or");
        ConditionsOrImpl.JiBX_module_marshal_2_0(mobj, ctx);
        ctx.endTag(0, "or");
        ictx.popNamespaces();
    }

    public final boolean isExtension(String uri) {
        // A null uri throws NullPointerException; any other name returns false.
        return (uri.equals("com.raldaro.wcf.core.conditions.ConditionsOrImpl") ||
            uri.equals("com.raldaro.wcf.data.query.Condition"));
    }

}

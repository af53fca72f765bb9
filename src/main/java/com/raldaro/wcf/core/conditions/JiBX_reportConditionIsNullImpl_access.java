/*
 * Reads and writes ConditionIsNullImpl as an "is-null" element within the report binding. There
 * are no attributes to handle, so unmarshal steps past the start tag, lets a static
 * ConditionIsNullImpl helper read the children, then steps past the matching end tag; marshal
 * follows the same order.
 */
package com.raldaro.wcf.core.conditions;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_reportConditionIsNullImpl_access implements IUnmarshaller, IMarshaller {
   
    public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
        return ctx.isAt(null, "is-null");
    }

    /**
     * The returned object is old itself when one is passed, so an existing condition can be
     * filled.
     */
    public final Object unmarshal(Object old, IUnmarshallingContext ictx) throws JiBXException {
        ConditionIsNullImpl obj = null;
        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        
        if (old == null) {
            obj = ConditionIsNullImpl.JiBX_configTypes_newinstance_1_0(obj, ctx);
        } else {
            obj = (ConditionIsNullImpl)old;
        }
        ctx.parsePastStartTag(null, "is-null");
        obj = ConditionIsNullImpl.JiBX_configTypes_unmarshal_1_0(obj, ctx);
        // Expects the parser to be at this element's end tag once the helper returns.
        ctx.parsePastCurrentEndTag(null, "is-null");
        return obj;
    }

    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        // Pushed so that names written inside resolve against the report factory's namespaces;
        // popped after the end tag.
        ictx.pushNamespaces("com.raldaro.wcf.core.util.JiBX_reportFactory");
        ConditionIsNullImpl mobj = (ConditionIsNullImpl)obj;
        MarshallingContext ctx = (MarshallingContext)ictx;
        ctx.startTag(0, "is-null");
        ConditionIsNullImpl.JiBX_module_marshal_1_0(mobj, ctx);
        ctx.endTag(0, "is-null");
        ictx.popNamespaces();
    }

    public final boolean isExtension(String uri) {
        return (uri.equals("com.raldaro.wcf.core.conditions.ConditionIsNullImpl") ||
            uri.equals("com.raldaro.wcf.data.query.Condition"));
    }

}

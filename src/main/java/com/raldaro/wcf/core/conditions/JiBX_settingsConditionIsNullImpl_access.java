/*
 * Maps ConditionIsNullImpl to and from an "is-null" element for the settings binding. Unmarshal
 * steps past the start tag, lets a static ConditionIsNullImpl helper read the children, and steps
 * past the end tag; marshal writes the same three parts in the same order.
 */
package com.raldaro.wcf.core.conditions;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_settingsConditionIsNullImpl_access implements IUnmarshaller, IMarshaller {
   
    public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
        return ctx.isAt(null, "is-null");
    }

    /**
     * Returns old after filling it when one is passed, and otherwise a newly created instance.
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
        ctx.parsePastCurrentEndTag(null, "is-null");
        return obj;
    }

    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        // The settings namespace table is in effect for everything written until popNamespaces.
        ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_settingsFactory");
        ConditionIsNullImpl mobj = (ConditionIsNullImpl)obj;
        MarshallingContext ctx = (MarshallingContext)ictx;
        // The element has no attributes, so the start tag is written complete in one call.
        ctx.startTag(0, "is-null");
        ConditionIsNullImpl.JiBX_module_marshal_1_0(mobj, ctx);
        ctx.endTag(0, "is-null");
        ictx.popNamespaces();
    }

    public final boolean isExtension(String uri) {
        // Names of other Condition implementations return false here.
        return (uri.equals("com.raldaro.wcf.core.conditions.ConditionIsNullImpl") ||
            uri.equals("com.raldaro.wcf.data.query.Condition"));
    }

}

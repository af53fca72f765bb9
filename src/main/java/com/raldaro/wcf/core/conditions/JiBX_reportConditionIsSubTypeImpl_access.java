/*
 * Maps ConditionIsSubTypeImpl to an "is-sub-type" element whose data is held only in attributes.
 * Unmarshal reads the attributes on the start tag and then expects the end tag at once; marshal
 * writes the attributes and closes the element as empty.
 */
package com.raldaro.wcf.core.conditions;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_reportConditionIsSubTypeImpl_access implements IUnmarshaller, IMarshaller {
   
    public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
        return ctx.isAt(null, "is-sub-type");
    }

    /**
     * Reuses old when it is given and creates a new instance otherwise; an old of the wrong type
     * fails the cast.
     */
    public final Object unmarshal(Object old, IUnmarshallingContext ictx) throws JiBXException {
        ConditionIsSubTypeImpl obj = null;
        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        
        if (old == null) {
            obj = ConditionIsSubTypeImpl.JiBX_configTypes_newinstance_1_0(obj, ctx);
        } else {
            obj = (ConditionIsSubTypeImpl)old;
        }
        ctx.parseToStartTag(null, "is-sub-type");
        obj = ConditionIsSubTypeImpl.JiBX_configTypes_unmarshalAttr_1_0(obj, ctx);
        ctx.parsePastStartTag(null, "is-sub-type");
        // No content helper runs here, so the parser goes straight from the start tag to this
        // element's end tag.
        ctx.parsePastCurrentEndTag(null, "is-sub-type");
        return obj;
    }

    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        ictx.pushNamespaces("com.raldaro.wcf.core.util.JiBX_reportFactory");
        ConditionIsSubTypeImpl mobj = (ConditionIsSubTypeImpl)obj;
        MarshallingContext ctx = (MarshallingContext)ictx;
        ctx.startTagAttributes(0, "is-sub-type");
        ConditionIsSubTypeImpl.JiBX_module_marshalAttr_1_0(mobj, ctx);
        // Writes the element in self-closing form, so no endTag call follows; attributes must be
        // written before this call.
        ctx.closeStartEmpty();
        ictx.popNamespaces();
    }

    public final boolean isExtension(String uri) {
        return (uri.equals("com.raldaro.wcf.core.conditions.ConditionIsSubTypeImpl") ||
            uri.equals("com.raldaro.wcf.data.query.Condition"));
    }

}

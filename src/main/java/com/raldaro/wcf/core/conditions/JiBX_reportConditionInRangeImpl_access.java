/*
 * Maps ConditionInRangeImpl to and from an "in-range" element for the report binding through JiBX.
 * The element has no attributes, so each direction opens the tag, hands the content between the
 * tags to a static helper on ConditionInRangeImpl, and closes the tag.
 */
package com.raldaro.wcf.core.conditions;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_reportConditionInRangeImpl_access implements IUnmarshaller, IMarshaller {
   
    public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
        return ctx.isAt(null, "in-range");
    }

    /**
     * Given a non-null old, fills that object instead of creating one; old must be a
     * ConditionInRangeImpl or the cast throws.
     */
    public final Object unmarshal(Object old, IUnmarshallingContext ictx) throws JiBXException {
        ConditionInRangeImpl obj = null;
        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        
        if (old == null) {
            obj = ConditionInRangeImpl.JiBX_configTypes_newinstance_1_0(obj, ctx);
        } else {
            obj = (ConditionInRangeImpl)old;
        }
        ctx.parsePastStartTag(null, "in-range");
        obj = ConditionInRangeImpl.JiBX_configTypes_unmarshal_1_0(obj, ctx);
        ctx.parsePastCurrentEndTag(null, "in-range");
        return obj;
    }

    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        ictx.pushNamespaces("com.raldaro.wcf.core.util.JiBX_reportFactory");
        ConditionInRangeImpl mobj = (ConditionInRangeImpl)obj;
        MarshallingContext ctx = (MarshallingContext)ictx;
        // A plain start tag is enough because this element has no attributes.
        ctx.startTag(0, "in-range");
        ConditionInRangeImpl.JiBX_module_marshal_1_0(mobj, ctx);
        ctx.endTag(0, "in-range");
        ictx.popNamespaces();
    }

    public final boolean isExtension(String uri) {
        // Any other name, including the names of other Condition implementations, returns false.
        return (uri.equals("com.raldaro.wcf.core.conditions.ConditionInRangeImpl") ||
            uri.equals("com.raldaro.wcf.data.query.Condition"));
    }

}

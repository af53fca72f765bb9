/*
 * Reads and writes an is-sub-type element for ConditionIsSubTypeImpl, which holds its data only in
 * attributes. Reading fills attributes from the open start tag and then moves on to the end tag.
 * Writing emits the attributes and closes the tag as empty, so no body or separate end tag is
 * written.
 */
package com.raldaro.wcf.core.conditions;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_moduleConditionIsSubTypeImpl_access implements IUnmarshaller, IMarshaller {


    public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
        return ictx.isAt(null, "is-sub-type");
    }

    public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
        ConditionIsSubTypeImpl inst;
        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        if(obj == null) {
            inst = (ConditionIsSubTypeImpl)ConditionIsSubTypeImpl.JiBX_configTypes_newinstance_1_0(null, ctx);
        } else {
            inst = (ConditionIsSubTypeImpl)obj;
        }
        // The attribute reader below depends on the start tag still being the current event.
        ctx.parseToStartTag(null, "is-sub-type");
        inst = ConditionIsSubTypeImpl.JiBX_configTypes_unmarshalAttr_1_0(inst, ctx);
        ctx.parsePastStartTag(null, "is-sub-type");
        ctx.parsePastCurrentEndTag(null, "is-sub-type");
        return inst;
    }

    public final void marshal(Object obj, IMarshallingContext imctx) throws JiBXException {
        imctx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
        MarshallingContext ctx = (MarshallingContext)imctx;
        ConditionIsSubTypeImpl inst = (ConditionIsSubTypeImpl)obj;
        ctx.startTagAttributes(0, "is-sub-type");
        ConditionIsSubTypeImpl.JiBX_module_marshalAttr_1_0(inst, ctx);
        // closeStartEmpty ends the element as a self-closing tag, which is why no endTag call
        // follows.
        ctx.closeStartEmpty();
        imctx.popNamespaces();
    }

    /**
     * True for the class's own name or the Condition type name.
     */
    public final boolean isExtension(String uri) {
        if(uri.equals("com.raldaro.wcf.core.conditions.ConditionIsSubTypeImpl") || uri.equals("com.raldaro.wcf.data.query.Condition")) {
            return true;
        } else {
            return false;
        }
    }

}

/*
 * Reads and writes a not element for ConditionNotImpl. Both directions treat the element as
 * attribute-free: the tag is entered, the type's own method handles the body, and the element is
 * closed.
 */
package com.raldaro.wcf.core.conditions;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_moduleConditionNotImpl_access implements IUnmarshaller, IMarshaller {


    public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
        return ictx.isAt(null, "not");
    }

    /**
     * Works with either a supplied instance or a fresh one from the type's factory; the result is
     * the instance the body reader returns.
     */
    public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
        ConditionNotImpl inst;
        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        if(obj == null) {
            inst = (ConditionNotImpl)ConditionNotImpl.JiBX_configTypes_newinstance_1_0(null, ctx);
        } else {
            inst = (ConditionNotImpl)obj;
        }
        ctx.parsePastStartTag(null, "not");
        inst = ConditionNotImpl.JiBX_configTypes_unmarshal_1_0(inst, ctx);
        ctx.parsePastCurrentEndTag(null, "not");
        return inst;
    }

    public final void marshal(Object obj, IMarshallingContext imctx) throws JiBXException {
        // Pushed before any output and popped after the end tag, so the namespace set applies only
        // to this element.
        imctx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
        MarshallingContext ctx = (MarshallingContext)imctx;
        ConditionNotImpl inst = (ConditionNotImpl)obj;
        ctx.startTag(0, "not");
        ConditionNotImpl.JiBX_module_marshal_1_0(inst, ctx);
        ctx.endTag(0, "not");
        imctx.popNamespaces();
    }

    /**
     * Any name other than these two returns false.
     */
    public final boolean isExtension(String uri) {
        if(uri.equals("com.raldaro.wcf.core.conditions.ConditionNotImpl") || uri.equals("com.raldaro.wcf.data.query.Condition")) {
            return true;
        } else {
            return false;
        }
    }

}

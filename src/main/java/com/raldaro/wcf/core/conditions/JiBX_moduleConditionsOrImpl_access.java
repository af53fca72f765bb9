/*
 * Reads and writes an or element for ConditionsOrImpl. It handles only the element's tags and
 * passes the body to the type's own reader and writer. Both directions use the no-namespace form
 * of the element name.
 */
package com.raldaro.wcf.core.conditions;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_moduleConditionsOrImpl_access implements IUnmarshaller, IMarshaller {


    public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
        return ictx.isAt(null, "or");
    }

    public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
        ConditionsOrImpl inst;
        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        if(obj == null) {
            inst = (ConditionsOrImpl)ConditionsOrImpl.JiBX_configTypes_newinstance_2_0(null, ctx);
        } else {
            inst = (ConditionsOrImpl)obj;
        }
        // parsePastStartTag is used because there are no attributes to read; it expects the
        // current start tag to be named or.
        ctx.parsePastStartTag(null, "or");
        inst = ConditionsOrImpl.JiBX_configTypes_unmarshal_2_0(inst, ctx);
        ctx.parsePastCurrentEndTag(null, "or");
        return inst;
    }

    public final void marshal(Object obj, IMarshallingContext imctx) throws JiBXException {
        // Writes the element in the module binding's namespace context, which popNamespaces
        // restores afterwards.
        imctx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
        MarshallingContext ctx = (MarshallingContext)imctx;
        ConditionsOrImpl inst = (ConditionsOrImpl)obj;
        ctx.startTag(0, "or");
        ConditionsOrImpl.JiBX_module_marshal_2_0(inst, ctx);
        ctx.endTag(0, "or");
        imctx.popNamespaces();
    }

    /**
     * True for the class's own name or the Condition type name, false for anything else.
     */
    public final boolean isExtension(String uri) {
        if(uri.equals("com.raldaro.wcf.core.conditions.ConditionsOrImpl") || uri.equals("com.raldaro.wcf.data.query.Condition")) {
            return true;
        } else {
            return false;
        }
    }

}

/*
 * Reads and writes an is-null element for ConditionIsNullImpl. The element's content is handled by
 * the type's own reader and writer, and neither direction handles attributes.
 */
package com.raldaro.wcf.core.conditions;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_moduleConditionIsNullImpl_access implements IUnmarshaller, IMarshaller {


    public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
        return ictx.isAt(null, "is-null");
    }

    /**
     * Returns the filled instance; when obj is non-null it must be a ConditionIsNullImpl, or the
     * cast throws ClassCastException.
     */
    public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
        ConditionIsNullImpl inst;
        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        if(obj == null) {
            inst = (ConditionIsNullImpl)ConditionIsNullImpl.JiBX_configTypes_newinstance_1_0(null, ctx);
        } else {
            inst = (ConditionIsNullImpl)obj;
        }
        // Consumes the whole start tag at once, since no attributes are read; the body reader then
        // works on the element's content.
        ctx.parsePastStartTag(null, "is-null");
        inst = ConditionIsNullImpl.JiBX_configTypes_unmarshal_1_0(inst, ctx);
        ctx.parsePastCurrentEndTag(null, "is-null");
        return inst;
    }

    public final void marshal(Object obj, IMarshallingContext imctx) throws JiBXException {
        // Every write below resolves namespaces against the module binding's set until
        // popNamespaces restores the previous one.
        imctx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
        MarshallingContext ctx = (MarshallingContext)imctx;
        ConditionIsNullImpl inst = (ConditionIsNullImpl)obj;
        ctx.startTag(0, "is-null");
        ConditionIsNullImpl.JiBX_module_marshal_1_0(inst, ctx);
        ctx.endTag(0, "is-null");
        imctx.popNamespaces();
    }

    public final boolean isExtension(String uri) {
        if(uri.equals("com.raldaro.wcf.core.conditions.ConditionIsNullImpl") || uri.equals("com.raldaro.wcf.data.query.Condition")) {
            return true;
        } else {
            return false;
        }
    }

}

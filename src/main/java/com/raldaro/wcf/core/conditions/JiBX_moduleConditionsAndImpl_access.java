/*
 * Reads and writes an and element for ConditionsAndImpl. Unmarshal steps past the start tag, lets
 * the type read the body, then consumes the end tag. Marshal writes a bare start tag, the body and
 * the end tag inside the module binding's namespace context.
 */
package com.raldaro.wcf.core.conditions;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_moduleConditionsAndImpl_access implements IUnmarshaller, IMarshaller {


    public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
        return ictx.isAt(null, "and");
    }

    public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
        ConditionsAndImpl inst;
        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        // A null obj creates a new instance through the type's factory; a supplied object is cast
        // and reused.
        if(obj == null) {
            inst = (ConditionsAndImpl)ConditionsAndImpl.JiBX_configTypes_newinstance_2_0(null, ctx);
        } else {
            inst = (ConditionsAndImpl)obj;
        }
        ctx.parsePastStartTag(null, "and");
        inst = ConditionsAndImpl.JiBX_configTypes_unmarshal_2_0(inst, ctx);
        ctx.parsePastCurrentEndTag(null, "and");
        return inst;
    }

    public final void marshal(Object obj, IMarshallingContext imctx) throws JiBXException {
        imctx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
        MarshallingContext ctx = (MarshallingContext)imctx;
        ConditionsAndImpl inst = (ConditionsAndImpl)obj;
        // Index 0 picks the no-namespace form, matching the null namespace passed to the unmarshal
        // calls; with no attributes, the complete start tag is written at once.
        ctx.startTag(0, "and");
        ConditionsAndImpl.JiBX_module_marshal_2_0(inst, ctx);
        ctx.endTag(0, "and");
        imctx.popNamespaces();
    }

    /**
     * Answers true only for the class's own name and the Condition type name.
     */
    public final boolean isExtension(String uri) {
        if(uri.equals("com.raldaro.wcf.core.conditions.ConditionsAndImpl") || uri.equals("com.raldaro.wcf.data.query.Condition")) {
            return true;
        } else {
            return false;
        }
    }

}

/*
 * Converts between a PreviousReactionImpl and a previous element, and delegates instance creation,
 * attributes and content to PreviousReactionImpl's static _2_0 hooks. unmarshal reuses a supplied
 * instance or builds one, then consumes the whole element. marshal writes the element inside the
 * factory's namespace scope.
 */
package com.raldaro.wcf.core.module.flow.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_statePreviousReactionImpl_access implements IUnmarshaller, IMarshaller
{
    public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
        return ictx.isAt(null, "previous");
    }

    public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        // Builds a new instance only when the caller supplied none.
        if (obj == null) obj = PreviousReactionImpl.JiBX_module_newinstance_2_0(null, ctx);
        PreviousReactionImpl inst = (PreviousReactionImpl)obj;
        ctx.parseToStartTag(null, "previous");
        // inst is reassigned from each hook's return value, so the caller gets the object the last
        // hook returned, not necessarily the one passed in.
        inst = PreviousReactionImpl.JiBX_module_unmarshalAttr_2_0(inst, ctx);
        ctx.parsePastStartTag(null, "previous");
        inst = PreviousReactionImpl.JiBX_module_unmarshal_2_0(inst, ctx);
        // Moves the parser past the closing previous tag, leaving it at whatever follows the
        // element.
        ctx.parsePastCurrentEndTag(null, "previous");
        return inst;
    }

    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_stateFactory");
        PreviousReactionImpl inst = (PreviousReactionImpl)obj;
        ((MarshallingContext)ictx).startTagAttributes(0, "previous");
        PreviousReactionImpl.JiBX_module_marshalAttr_2_0(inst, (MarshallingContext)ictx);
        ((MarshallingContext)ictx).closeStartContent();
        PreviousReactionImpl.JiBX_module_marshal_2_0(inst, (MarshallingContext)ictx);
        ((MarshallingContext)ictx).endTag(0, "previous");
        ictx.popNamespaces();
    }

    public final boolean isExtension(String methodName) {
        // A plain string comparison rather than a type test; only the concrete name or
        // ReactionImpl yields true.
        if (!methodName.equals("com.raldaro.wcf.core.module.flow.impl.PreviousReactionImpl") &&
            !methodName.equals("com.raldaro.wcf.core.module.flow.impl.ReactionImpl")) return false;
        return true;
    }
}

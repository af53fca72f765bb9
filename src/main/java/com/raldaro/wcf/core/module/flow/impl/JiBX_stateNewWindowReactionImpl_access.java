/*
 * Maps a NewWindowReactionImpl to and from a new-window element through the JiBX runtime, and
 * leaves attributes and child content to static hooks on NewWindowReactionImpl. unmarshal walks
 * the start tag, the attributes, the body and the end tag in that order, and marshal writes those
 * parts in the same order.
 */
package com.raldaro.wcf.core.module.flow.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_stateNewWindowReactionImpl_access implements IUnmarshaller, IMarshaller
{
    public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
        // Matches only a new-window element in no namespace at the current parse position. The
        // abstract ReactionImpl accessor probes this test when it picks a concrete reaction type.
        return ictx.isAt(null, "new-window");
    }

    public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        if (obj == null) obj = NewWindowReactionImpl.JiBX_module_newinstance_3_0(null, ctx);
        NewWindowReactionImpl inst = (NewWindowReactionImpl)obj;
        ctx.parseToStartTag(null, "new-window");
        inst = NewWindowReactionImpl.JiBX_module_unmarshalAttr_3_0(inst, ctx);
        // The attributes are read before this step, while the parser still sits on the start tag.
        ctx.parsePastStartTag(null, "new-window");
        inst = NewWindowReactionImpl.JiBX_module_unmarshal_3_0(inst, ctx);
        ctx.parsePastCurrentEndTag(null, "new-window");
        return inst;
    }

    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_stateFactory");
        NewWindowReactionImpl inst = (NewWindowReactionImpl)obj;
        ((MarshallingContext)ictx).startTagAttributes(0, "new-window");
        NewWindowReactionImpl.JiBX_module_marshalAttr_3_0(inst, (MarshallingContext)ictx);
        ((MarshallingContext)ictx).closeStartContent();
        NewWindowReactionImpl.JiBX_module_marshal_3_0(inst, (MarshallingContext)ictx);
        ((MarshallingContext)ictx).endTag(0, "new-window");
        ictx.popNamespaces();
    }

    public final boolean isExtension(String methodName) {
        // True for this class name and for ReactionImpl, which is the name the ReactionImpl
        // accessor's baseMarshal asks for.
        if (!methodName.equals("com.raldaro.wcf.core.module.flow.impl.NewWindowReactionImpl") &&
            !methodName.equals("com.raldaro.wcf.core.module.flow.impl.ReactionImpl")) return false;
        return true;
    }
}

/*
 * Reads and writes a NextPageReactionImpl as a next-page element, with NextPageReactionImpl's
 * static hooks supplying the attributes and the body. When unmarshal receives no instance it
 * creates one first. marshal opens the tag, writes the attributes, closes the start tag, writes
 * the body and ends the tag.
 */
package com.raldaro.wcf.core.module.flow.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_stateNextPageReactionImpl_access implements IUnmarshaller, IMarshaller
{
    public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
        return ictx.isAt(null, "next-page");
    }

    public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        // A null obj is the normal case when called from the ReactionImpl dispatch, which passes
        // null to the unmarshaller it chooses.
        if (obj == null) obj = NextPageReactionImpl.JiBX_module_newinstance_3_0(null, ctx);
        NextPageReactionImpl inst = (NextPageReactionImpl)obj;
        ctx.parseToStartTag(null, "next-page");
        inst = NextPageReactionImpl.JiBX_module_unmarshalAttr_3_0(inst, ctx);
        ctx.parsePastStartTag(null, "next-page");
        inst = NextPageReactionImpl.JiBX_module_unmarshal_3_0(inst, ctx);
        // Consumes the end tag, so the caller's parser resumes after this element.
        ctx.parsePastCurrentEndTag(null, "next-page");
        return inst;
    }

    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        // The factory's namespace set is pushed for the element and popped at the end, so each
        // push has its matching pop.
        ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_stateFactory");
        NextPageReactionImpl inst = (NextPageReactionImpl)obj;
        ((MarshallingContext)ictx).startTagAttributes(0, "next-page");
        NextPageReactionImpl.JiBX_module_marshalAttr_3_0(inst, (MarshallingContext)ictx);
        ((MarshallingContext)ictx).closeStartContent();
        NextPageReactionImpl.JiBX_module_marshal_3_0(inst, (MarshallingContext)ictx);
        ((MarshallingContext)ictx).endTag(0, "next-page");
        ictx.popNamespaces();
    }

    public final boolean isExtension(String methodName) {
        // Both names must match exactly, so a simple class name or a subclass name gives false.
        if (!methodName.equals("com.raldaro.wcf.core.module.flow.impl.NextPageReactionImpl") &&
            !methodName.equals("com.raldaro.wcf.core.module.flow.impl.ReactionImpl")) return false;
        return true;
    }
}

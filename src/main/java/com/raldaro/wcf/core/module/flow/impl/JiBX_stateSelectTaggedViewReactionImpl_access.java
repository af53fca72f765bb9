/*
 * Handles a select-tagged-view element for SelectTaggedViewReactionImpl in both directions through
 * the JiBX contexts, with SelectTaggedViewReactionImpl's static _2_0 hooks doing the field work.
 * unmarshal finds the start tag, reads the attributes, steps inside, reads the content and passes
 * the end tag. marshal produces the same structure. It is one of the concrete types the
 * ReactionImpl accessor tries when it meets a reaction element.
 */
package com.raldaro.wcf.core.module.flow.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_stateSelectTaggedViewReactionImpl_access implements IUnmarshaller, IMarshaller
{
    public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
        // A name-only test at the current position, with no namespace. Attributes play no part in
        // the match.
        return ictx.isAt(null, "select-tagged-view");
    }

    public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        if (obj == null) obj = SelectTaggedViewReactionImpl.JiBX_module_newinstance_2_0(null, ctx);
        // The cast assumes a supplied obj is a SelectTaggedViewReactionImpl; any other type makes
        // it throw ClassCastException.
        SelectTaggedViewReactionImpl inst = (SelectTaggedViewReactionImpl)obj;
        ctx.parseToStartTag(null, "select-tagged-view");
        inst = SelectTaggedViewReactionImpl.JiBX_module_unmarshalAttr_2_0(inst, ctx);
        ctx.parsePastStartTag(null, "select-tagged-view");
        inst = SelectTaggedViewReactionImpl.JiBX_module_unmarshal_2_0(inst, ctx);
        // Leaves the parser just after this element's end tag for the caller.
        ctx.parsePastCurrentEndTag(null, "select-tagged-view");
        return inst;
    }

    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_stateFactory");
        SelectTaggedViewReactionImpl inst = (SelectTaggedViewReactionImpl)obj;
        ((MarshallingContext)ictx).startTagAttributes(0, "select-tagged-view");
        SelectTaggedViewReactionImpl.JiBX_module_marshalAttr_2_0(inst, (MarshallingContext)ictx);
        ((MarshallingContext)ictx).closeStartContent();
        // Content is written after closeStartContent so that child output lands inside the
        // element.
        SelectTaggedViewReactionImpl.JiBX_module_marshal_2_0(inst, (MarshallingContext)ictx);
        ((MarshallingContext)ictx).endTag(0, "select-tagged-view");
        ictx.popNamespaces();
    }

    public final boolean isExtension(String methodName) {
        // True for its own class name or for ReactionImpl, which lets baseMarshal in the
        // ReactionImpl accessor accept this marshaller.
        if (!methodName.equals("com.raldaro.wcf.core.module.flow.impl.SelectTaggedViewReactionImpl") &&
            !methodName.equals("com.raldaro.wcf.core.module.flow.impl.ReactionImpl")) return false;
        return true;
    }
}

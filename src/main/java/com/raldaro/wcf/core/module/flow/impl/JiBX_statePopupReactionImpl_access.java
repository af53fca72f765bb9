/*
 * Serialises a PopupReactionImpl as a popup element and parses it back, using the JiBX contexts
 * and PopupReactionImpl's static hooks for attributes and content. Reading goes start tag,
 * attributes, content, end tag. Writing follows the same order between a namespace push and pop.
 */
package com.raldaro.wcf.core.module.flow.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_statePopupReactionImpl_access implements IUnmarshaller, IMarshaller
{
    public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
        // Checks only the element name, popup, in no namespace. Attributes and content are not
        // examined here.
        return ictx.isAt(null, "popup");
    }

    public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        if (obj == null) obj = PopupReactionImpl.JiBX_module_newinstance_3_0(null, ctx);
        PopupReactionImpl inst = (PopupReactionImpl)obj;
        ctx.parseToStartTag(null, "popup");
        inst = PopupReactionImpl.JiBX_module_unmarshalAttr_3_0(inst, ctx);
        // Steps past the start tag so that the content hook sees the child nodes, after the
        // attributes were taken from the tag.
        ctx.parsePastStartTag(null, "popup");
        inst = PopupReactionImpl.JiBX_module_unmarshal_3_0(inst, ctx);
        ctx.parsePastCurrentEndTag(null, "popup");
        return inst;
    }

    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_stateFactory");
        PopupReactionImpl inst = (PopupReactionImpl)obj;
        ((MarshallingContext)ictx).startTagAttributes(0, "popup");
        // Attributes have to be written before closeStartContent ends the start tag.
        PopupReactionImpl.JiBX_module_marshalAttr_3_0(inst, (MarshallingContext)ictx);
        ((MarshallingContext)ictx).closeStartContent();
        PopupReactionImpl.JiBX_module_marshal_3_0(inst, (MarshallingContext)ictx);
        ((MarshallingContext)ictx).endTag(0, "popup");
        ictx.popNamespaces();
    }

    public final boolean isExtension(String methodName) {
        // Reporting ReactionImpl here lets this marshaller pass the extension check in the
        // ReactionImpl accessor's baseMarshal.
        if (!methodName.equals("com.raldaro.wcf.core.module.flow.impl.PopupReactionImpl") &&
            !methodName.equals("com.raldaro.wcf.core.module.flow.impl.ReactionImpl")) return false;
        return true;
    }
}

/*
 * Reads and writes a SelectTypeFlowReactionImpl as a "select-type-flow" XML element, acting as
 * both marshaller and unmarshaller for the JiBX runtime. Writing pushes a namespace set, emits the
 * open start tag, lets the class's static helpers write attributes and then child content, and
 * pops the namespaces. Reading reuses a supplied object or creates one, reads attributes while
 * positioned on the start tag, then content, then consumes the end tag.
 */
package com.raldaro.wcf.core.module.flow.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_stateSelectTypeFlowReactionImpl_access implements IUnmarshaller, IMarshaller {

    /**
     * Answers true for the concrete class and for ReactionImpl, so this handler also serves
     * requests made under the base mapping.
     */
    public final boolean isExtension(String mapped) {
 return (mapped.equals("com.raldaro.wcf.core.module.flow.impl.SelectTypeFlowReactionImpl") || mapped.equals("com.raldaro.wcf.core.module.flow.impl.ReactionImpl"));
}

    public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
 // The null namespace means the element is matched by local name alone.
 return ctx.isAt(null, "select-type-flow");
}

    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {

  ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_stateFactory");
  SelectTypeFlowReactionImpl obj1 = (SelectTypeFlowReactionImpl)obj;
  MarshallingContext ctx = (MarshallingContext)ictx;
  // The start tag stays open so attributes can still be added; closeStartContent must come before
  // any child content.
  ctx.startTagAttributes(0, "select-type-flow");
  SelectTypeFlowReactionImpl.JiBX_module_marshalAttr_2_0(obj1, ctx);
  ctx.closeStartContent();
  SelectTypeFlowReactionImpl.JiBX_module_marshal_2_0(obj1, ctx); ctx.endTag(0, "select-type-flow");
  ictx.popNamespaces();
 }

    public final Object unmarshal(Object obj,
                            IUnmarshallingContext ictx) throws JiBXException {

  SelectTypeFlowReactionImpl obj1 = null;
  UnmarshallingContext ctx = (UnmarshallingContext)ictx;
  if (obj == null) {
   obj1 = (obj1 != null ? obj1 : SelectTypeFlowReactionImpl.JiBX_module_newinstance_2_0(null, ctx));
  } else obj1 = (SelectTypeFlowReactionImpl)obj;

  // Attributes are only readable while parked on the start tag, so attribute reading must happen
  // between parseToStartTag and parsePastStartTag.
  ctx.parseToStartTag(null, "select-type-flow");
  obj1 = SelectTypeFlowReactionImpl.JiBX_module_unmarshalAttr_2_0(obj1, ctx);
  ctx.parsePastStartTag(null, "select-type-flow"); obj1 = SelectTypeFlowReactionImpl.JiBX_module_unmarshal_2_0(obj1, ctx);
  ctx.parsePastCurrentEndTag(null, "select-type-flow");
  return obj1;

 }
}

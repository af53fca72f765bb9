/*
 * Reads and writes an UpdateReactionImpl as an "update" XML element for the JiBX runtime, as both
 * marshaller and unmarshaller. Writing happens inside a pushed namespace set: open start tag,
 * attributes from the class's static helper, closed start tag, child content, end tag. Reading
 * takes the supplied object or creates a fresh one, reads attributes at the start tag, then
 * content, then consumes the end tag.
 */
package com.raldaro.wcf.core.module.flow.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_stateUpdateReactionImpl_access implements IUnmarshaller, IMarshaller {

    public final boolean isExtension(String mapped) {
 // True for the concrete class and for ReactionImpl, so this handler also answers for the base
 // mapping.
 return (mapped.equals("com.raldaro.wcf.core.module.flow.impl.UpdateReactionImpl") || mapped.equals("com.raldaro.wcf.core.module.flow.impl.ReactionImpl"));
}

    public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
 // Matching uses the local name only, because the namespace is null.
 return ctx.isAt(null, "update");
}

    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {

  ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_stateFactory");
  UpdateReactionImpl obj1 = (UpdateReactionImpl)obj;
  MarshallingContext ctx = (MarshallingContext)ictx;
  // Leaves the start tag open so the attribute helper can add to it; closeStartContent must run
  // before content.
  ctx.startTagAttributes(0, "update");
  UpdateReactionImpl.JiBX_module_marshalAttr_2_0(obj1, ctx);
  ctx.closeStartContent();
  UpdateReactionImpl.JiBX_module_marshal_2_0(obj1, ctx); ctx.endTag(0, "update");
  ictx.popNamespaces();
 }

    public final Object unmarshal(Object obj,
                            IUnmarshallingContext ictx) throws JiBXException {

  UpdateReactionImpl obj1 = null;
  UnmarshallingContext ctx = (UnmarshallingContext)ictx;
  if (obj == null) {
   obj1 = (obj1 != null ? obj1 : UpdateReactionImpl.JiBX_module_newinstance_2_0(null, ctx));
  } else obj1 = (UpdateReactionImpl)obj;

  // Attributes are only available while positioned on the start tag, so reading them sits between
  // this call and parsePastStartTag.
  ctx.parseToStartTag(null, "update");
  obj1 = UpdateReactionImpl.JiBX_module_unmarshalAttr_2_0(obj1, ctx);
  ctx.parsePastStartTag(null, "update"); obj1 = UpdateReactionImpl.JiBX_module_unmarshal_2_0(obj1, ctx);
  ctx.parsePastCurrentEndTag(null, "update");
  return obj1;

 }
}

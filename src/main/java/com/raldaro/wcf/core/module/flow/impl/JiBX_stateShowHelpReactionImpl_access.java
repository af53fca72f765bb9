/*
 * Reads and writes a ShowHelpReactionImpl as a "show-help" XML element, serving as both marshaller
 * and unmarshaller for the JiBX runtime. Writing pushes a namespace set, opens the start tag, has
 * the class's static helpers write attributes and then child content, closes the element and pops
 * the namespaces. Reading reuses the object it is given or creates one, takes attributes from the
 * start tag, then content, then the end tag.
 */
package com.raldaro.wcf.core.module.flow.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_stateShowHelpReactionImpl_access implements IUnmarshaller, IMarshaller {

    public final boolean isExtension(String mapped) {
 // True both for the concrete class and for ReactionImpl, so the base mapping can be served by
 // this handler.
 return (mapped.equals("com.raldaro.wcf.core.module.flow.impl.ShowHelpReactionImpl") || mapped.equals("com.raldaro.wcf.core.module.flow.impl.ReactionImpl"));
}

    public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
 // A null namespace matches the element by local name only.
 return ctx.isAt(null, "show-help");
}

    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {

  ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_stateFactory");
  ShowHelpReactionImpl obj1 = (ShowHelpReactionImpl)obj;
  MarshallingContext ctx = (MarshallingContext)ictx;
  // The start tag is left open for attributes; closeStartContent seals it before content is
  // written.
  ctx.startTagAttributes(0, "show-help");
  ShowHelpReactionImpl.JiBX_module_marshalAttr_2_0(obj1, ctx);
  ctx.closeStartContent();
  ShowHelpReactionImpl.JiBX_module_marshal_2_0(obj1, ctx); ctx.endTag(0, "show-help");
  ictx.popNamespaces();
 }

    public final Object unmarshal(Object obj,
                            IUnmarshallingContext ictx) throws JiBXException {

  ShowHelpReactionImpl obj1 = null;
  UnmarshallingContext ctx = (UnmarshallingContext)ictx;
  if (obj == null) {
   obj1 = (obj1 != null ? obj1 : ShowHelpReactionImpl.JiBX_module_newinstance_2_0(null, ctx));
  } else obj1 = (ShowHelpReactionImpl)obj;

  // Attributes can only be read at the start tag, so this positioning must precede the attribute
  // helper and parsePastStartTag must follow it.
  ctx.parseToStartTag(null, "show-help");
  obj1 = ShowHelpReactionImpl.JiBX_module_unmarshalAttr_2_0(obj1, ctx);
  ctx.parsePastStartTag(null, "show-help"); obj1 = ShowHelpReactionImpl.JiBX_module_unmarshal_2_0(obj1, ctx);
  ctx.parsePastCurrentEndTag(null, "show-help");
  return obj1;

 }
}

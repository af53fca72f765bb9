/*
 * Reads and writes a SequenceReactionImpl as a "sequence" XML element for the JiBX runtime,
 * serving as both marshaller and unmarshaller. The element carries no attributes, so writing opens
 * a closed start tag and goes straight to child content. Reading reuses a supplied object or makes
 * a new one, steps past the start tag, fills content, then consumes the end tag.
 */
package com.raldaro.wcf.core.module.flow.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_stateSequenceReactionImpl_access implements IUnmarshaller, IMarshaller {

    public final boolean isExtension(String mapped) {
 // True for the concrete class and for ReactionImpl, letting this handler stand in for the base
 // mapping.
 return (mapped.equals("com.raldaro.wcf.core.module.flow.impl.SequenceReactionImpl") || mapped.equals("com.raldaro.wcf.core.module.flow.impl.ReactionImpl"));
}

    public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
 return ctx.isAt(null, "sequence");
}

    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {

  ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_stateFactory");
  SequenceReactionImpl obj1 = (SequenceReactionImpl)obj;
  MarshallingContext ctx = (MarshallingContext)ictx;
  // Unlike the attribute-bearing elements, startTag closes the start tag at once because nothing
  // is written into it.
  ctx.startTag(0, "sequence");
  SequenceReactionImpl.JiBX_module_marshal_2_0(obj1, ctx); ctx.endTag(0, "sequence");
  ictx.popNamespaces();
 }

    public final Object unmarshal(Object obj,
                            IUnmarshallingContext ictx) throws JiBXException {

  SequenceReactionImpl obj1 = null;
  UnmarshallingContext ctx = (UnmarshallingContext)ictx;
  if (obj == null) {
   obj1 = (obj1 != null ? obj1 : SequenceReactionImpl.JiBX_module_newinstance_2_0(null, ctx));
  } else obj1 = (SequenceReactionImpl)obj;

  // No attribute pass is needed, so parsing moves directly past the start tag.
  ctx.parsePastStartTag(null, "sequence"); obj1 = SequenceReactionImpl.JiBX_module_unmarshal_2_0(obj1, ctx);
  ctx.parsePastCurrentEndTag(null, "sequence");
  return obj1;

 }
}

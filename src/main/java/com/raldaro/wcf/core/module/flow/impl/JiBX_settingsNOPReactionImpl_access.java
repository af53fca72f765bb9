/*
 * Converts between a NOPReactionImpl and a "nop" XML element in no namespace for the JiBX runtime.
 * Unlike the other reactions it has no attribute step: the start tag is consumed or written whole,
 * then child content is delegated to NOPReactionImpl, then the end tag follows. isExtension
 * accepts the concrete class name or ReactionImpl.
 */
package com.raldaro.wcf.core.module.flow.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_settingsNOPReactionImpl_access implements IUnmarshaller,IMarshaller {
   
   public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
      return ctx.isAt(null, "nop");
   }
   
   public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
      UnmarshallingContext ctx = (UnmarshallingContext)ictx;
      // A caller-supplied object is filled in place; a new one is created only for null.
      if (obj == null) {
         obj = (Object)NOPReactionImpl.JiBX_module_newinstance_2_0(null, ctx);
      }
      NOPReactionImpl inst = (NOPReactionImpl)obj;
      // With no attributes to read, the start tag is consumed at once.
      ctx.parsePastStartTag(null, "nop");
      // unmarshal element data
      inst = NOPReactionImpl.JiBX_module_unmarshal_2_0(inst, ctx);
      ctx.parsePastCurrentEndTag(null, "nop");
      return (Object)inst;
   }
   
   public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
      ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_settingsFactory");
      MarshallingContext ctx = (MarshallingContext)ictx;
      NOPReactionImpl inst = (NOPReactionImpl)obj;
      // Writes the start tag already closed, since no attributes follow.
      ctx.startTag(0, "nop");
      NOPReactionImpl.JiBX_module_marshal_2_0(inst, ctx);
      ctx.endTag(0, "nop");
      ictx.popNamespaces();
   }
   
   public final boolean isExtension(String uri) {
      return uri.equals("com.raldaro.wcf.core.module.flow.impl.NOPReactionImpl")
          || uri.equals("com.raldaro.wcf.core.module.flow.impl.ReactionImpl");
   }
}

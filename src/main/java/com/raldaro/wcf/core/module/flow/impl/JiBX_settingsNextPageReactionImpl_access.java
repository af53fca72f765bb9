/*
 * Maps a NextPageReactionImpl to and from a "next-page" XML element in no namespace. unmarshal
 * fills or creates the object, reading attributes on the open start tag before the child content.
 * marshal writes attributes, then child content, then the end tag, inside a pushed and popped
 * namespace set. The per-field steps belong to NextPageReactionImpl's static methods. isPresent
 * tests the parser position, and isExtension accepts the concrete or ReactionImpl name.
 */
package com.raldaro.wcf.core.module.flow.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_settingsNextPageReactionImpl_access implements IUnmarshaller,IMarshaller {
   
   public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
      return ctx.isAt(null, "next-page");
   }
   
   public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
      UnmarshallingContext ctx = (UnmarshallingContext)ictx;
      if (obj == null) {
         // Only a null obj triggers creation; a supplied object is reused and must be a
         // NextPageReactionImpl.
         obj = (Object)NextPageReactionImpl.JiBX_module_newinstance_3_0(null, ctx);
      }
      NextPageReactionImpl inst = (NextPageReactionImpl)obj;
      // Does not consume the start tag, because the attribute step that follows reads from it.
      ctx.parseToStartTag(null, "next-page");
      // unmarshal attribute data
      inst = NextPageReactionImpl.JiBX_module_unmarshalAttr_3_0(inst, ctx);
      ctx.parsePastStartTag(null, "next-page");
      // unmarshal element data
      inst = NextPageReactionImpl.JiBX_module_unmarshal_3_0(inst, ctx);
      // Consumes the "next-page" end tag so the caller resumes after this element.
      ctx.parsePastCurrentEndTag(null, "next-page");
      return (Object)inst;
   }
   
   public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
      ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_settingsFactory");
      MarshallingContext ctx = (MarshallingContext)ictx;
      NextPageReactionImpl inst = (NextPageReactionImpl)obj;
      // Start tag stays open until closeStartContent, so attributes written by marshalAttr land
      // inside it.
      ctx.startTagAttributes(0, "next-page");
      NextPageReactionImpl.JiBX_module_marshalAttr_3_0(inst, ctx);
      ctx.closeStartContent();
      NextPageReactionImpl.JiBX_module_marshal_3_0(inst, ctx);
      ctx.endTag(0, "next-page");
      ictx.popNamespaces();
   }
   
   public final boolean isExtension(String uri) {
      return uri.equals("com.raldaro.wcf.core.module.flow.impl.NextPageReactionImpl")
          || uri.equals("com.raldaro.wcf.core.module.flow.impl.ReactionImpl");
   }
}

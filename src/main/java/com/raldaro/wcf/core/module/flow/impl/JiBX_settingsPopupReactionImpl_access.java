/*
 * Converts between a PopupReactionImpl and a "popup" XML element in no namespace. isPresent
 * reports whether the parser is on such an element. unmarshal reads attributes while on the start
 * tag, then child content, then consumes the end tag. marshal writes in the same order between a
 * namespace push and pop. PopupReactionImpl's static methods do the field work, and isExtension
 * also answers for ReactionImpl.
 */
package com.raldaro.wcf.core.module.flow.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_settingsPopupReactionImpl_access implements IUnmarshaller,IMarshaller {
   
   public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
      return ctx.isAt(null, "popup");
   }
   
   public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
      UnmarshallingContext ctx = (UnmarshallingContext)ictx;
      if (obj == null) {
         // A new instance is made only when the caller supplies null.
         obj = (Object)PopupReactionImpl.JiBX_module_newinstance_3_0(null, ctx);
      }
      PopupReactionImpl inst = (PopupReactionImpl)obj;
      // Stays on the start tag so its attributes remain available to unmarshalAttr.
      ctx.parseToStartTag(null, "popup");
      // unmarshal attribute data
      inst = PopupReactionImpl.JiBX_module_unmarshalAttr_3_0(inst, ctx);
      ctx.parsePastStartTag(null, "popup");
      // unmarshal element data
      inst = PopupReactionImpl.JiBX_module_unmarshal_3_0(inst, ctx);
      // Moves past the end tag, leaving the parser after this element.
      ctx.parsePastCurrentEndTag(null, "popup");
      return (Object)inst;
   }
   
   public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
      ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_settingsFactory");
      MarshallingContext ctx = (MarshallingContext)ictx;
      PopupReactionImpl inst = (PopupReactionImpl)obj;
      // Leaves the tag open for attributes until closeStartContent.
      ctx.startTagAttributes(0, "popup");
      PopupReactionImpl.JiBX_module_marshalAttr_3_0(inst, ctx);
      ctx.closeStartContent();
      PopupReactionImpl.JiBX_module_marshal_3_0(inst, ctx);
      ctx.endTag(0, "popup");
      ictx.popNamespaces();
   }
   
   public final boolean isExtension(String uri) {
      return uri.equals("com.raldaro.wcf.core.module.flow.impl.PopupReactionImpl")
          || uri.equals("com.raldaro.wcf.core.module.flow.impl.ReactionImpl");
   }
}

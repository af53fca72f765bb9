/*
 * Reads and writes a PreviousReactionImpl as a "previous" XML element in no namespace, acting as
 * both unmarshaller and marshaller for the JiBX runtime. Reading positions on the start tag for
 * attributes, moves past it for child content, then consumes the end tag. Writing follows the same
 * order under a pushed namespace set that is popped at the end. PreviousReactionImpl's static
 * methods do the field work. isExtension accepts the concrete class or ReactionImpl.
 */
package com.raldaro.wcf.core.module.flow.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_settingsPreviousReactionImpl_access implements IUnmarshaller,IMarshaller {
   
   public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
      return ctx.isAt(null, "previous");
   }
   
   public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
      UnmarshallingContext ctx = (UnmarshallingContext)ictx;
      // Reuses a supplied object and creates one only for null; a supplied object of another type
      // fails at the cast.
      if (obj == null) {
         obj = (Object)PreviousReactionImpl.JiBX_module_newinstance_2_0(null, ctx);
      }
      PreviousReactionImpl inst = (PreviousReactionImpl)obj;
      // Start tag is not consumed yet, since the attribute step reads it.
      ctx.parseToStartTag(null, "previous");
      // unmarshal attribute data
      inst = PreviousReactionImpl.JiBX_module_unmarshalAttr_2_0(inst, ctx);
      ctx.parsePastStartTag(null, "previous");
      // unmarshal element data
      inst = PreviousReactionImpl.JiBX_module_unmarshal_2_0(inst, ctx);
      // Consumes the closing tag so parsing resumes after this element.
      ctx.parsePastCurrentEndTag(null, "previous");
      return (Object)inst;
   }
   
   public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
      ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_settingsFactory");
      MarshallingContext ctx = (MarshallingContext)ictx;
      PreviousReactionImpl inst = (PreviousReactionImpl)obj;
      // Open start tag takes the attributes from marshalAttr; closeStartContent must run before
      // child content.
      ctx.startTagAttributes(0, "previous");
      PreviousReactionImpl.JiBX_module_marshalAttr_2_0(inst, ctx);
      ctx.closeStartContent();
      PreviousReactionImpl.JiBX_module_marshal_2_0(inst, ctx);
      ctx.endTag(0, "previous");
      ictx.popNamespaces();
   }
   
   public final boolean isExtension(String uri) {
      return uri.equals("com.raldaro.wcf.core.module.flow.impl.PreviousReactionImpl")
          || uri.equals("com.raldaro.wcf.core.module.flow.impl.ReactionImpl");
   }
}

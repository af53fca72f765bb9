/*
 * Reads and writes a NewWindowReactionImpl as a "new-window" XML element in no namespace. The JiBX
 * runtime uses isPresent to check the current element and unmarshal to read it, and marshal
 * mirrors unmarshal. The tag's attributes are handled first, while the start tag is open, then
 * child content, then the closing tag. Field-level reading and writing is done by
 * NewWindowReactionImpl's static methods, and isExtension also accepts the ReactionImpl name.
 */
package com.raldaro.wcf.core.module.flow.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_settingsNewWindowReactionImpl_access implements IUnmarshaller,IMarshaller {
   
   public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
      return ctx.isAt(null, "new-window");
   }
   
   public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
      UnmarshallingContext ctx = (UnmarshallingContext)ictx;
      // Creates an object only when none is passed in; otherwise the given one must be a
      // NewWindowReactionImpl.
      if (obj == null) {
         obj = (Object)NewWindowReactionImpl.JiBX_module_newinstance_3_0(null, ctx);
      }
      NewWindowReactionImpl inst = (NewWindowReactionImpl)obj;
      // Positions on the start tag without consuming it so that unmarshalAttr can still read its
      // attributes.
      ctx.parseToStartTag(null, "new-window");
      // unmarshal attribute data
      inst = NewWindowReactionImpl.JiBX_module_unmarshalAttr_3_0(inst, ctx);
      ctx.parsePastStartTag(null, "new-window");
      // unmarshal element data
      inst = NewWindowReactionImpl.JiBX_module_unmarshal_3_0(inst, ctx);
      // Consumes the end tag, leaving the parser after this element.
      ctx.parsePastCurrentEndTag(null, "new-window");
      return (Object)inst;
   }
   
   public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
      ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_settingsFactory");
      MarshallingContext ctx = (MarshallingContext)ictx;
      NewWindowReactionImpl inst = (NewWindowReactionImpl)obj;
      // Keeps the start tag open for marshalAttr; closeStartContent then ends it before child
      // content is written.
      ctx.startTagAttributes(0, "new-window");
      NewWindowReactionImpl.JiBX_module_marshalAttr_3_0(inst, ctx);
      ctx.closeStartContent();
      NewWindowReactionImpl.JiBX_module_marshal_3_0(inst, ctx);
      ctx.endTag(0, "new-window");
      ictx.popNamespaces();
   }
   
   public final boolean isExtension(String uri) {
      return uri.equals("com.raldaro.wcf.core.module.flow.impl.NewWindowReactionImpl")
          || uri.equals("com.raldaro.wcf.core.module.flow.impl.ReactionImpl");
   }
}

/*
 * Maps UpdateReactionImpl to an update element in no namespace. Reading creates or reuses the
 * instance, takes attributes on the start tag, passes that tag, reads the nested content, and
 * consumes the closing tag. Writing emits the same parts in the same order, inside the factory's
 * namespace push and pop. isExtension returns true for both this type and the reaction base, so
 * the base accessor accepts this marshaller. This is the case traced in the base accessor's
 * baseMarshal.
 */
package com.raldaro.wcf.core.module.flow.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_settingsUpdateReactionImpl_access implements IUnmarshaller, IMarshaller {
   
   
   public final boolean isExtension(String mapping) {
      return (mapping.equals("com.raldaro.wcf.core.module.flow.impl.UpdateReactionImpl") ||
            mapping.equals("com.raldaro.wcf.core.module.flow.impl.ReactionImpl"));
   }
   
   public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
      
      // Used in the base accessor's subtype probe, where the update candidate is the last but one
      // in the chain.
      return ictx.isAt(null, "update");
   }
   
   public final Object unmarshal(Object obj, IUnmarshallingContext ctx) throws JiBXException {
      
      UnmarshallingContext ictx = (UnmarshallingContext)ctx;
      UpdateReactionImpl newobj = (UpdateReactionImpl)obj;
      if (newobj == null) {
         // A new instance is created only for a null argument; a supplied one is filled in place.
         newobj = UpdateReactionImpl.JiBX_module_newinstance_2_0(newobj, ictx);
      }
      // Positioning on the start tag must come before the attribute reader, and passing the tag
      // must come after it.
      ictx.parseToStartTag(null, "update");
      newobj = UpdateReactionImpl.JiBX_module_unmarshalAttr_2_0(newobj, ictx);
      ictx.parsePastStartTag(null, "update");
      
      newobj = UpdateReactionImpl.JiBX_module_unmarshal_2_0(newobj, ictx);
      
      ictx.parsePastCurrentEndTag(null, "update");
      return newobj;
   }
   
   public final void marshal(Object obj, IMarshallingContext ctx) throws JiBXException {
      
      ctx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_settingsFactory");
      UpdateReactionImpl obj1 = (UpdateReactionImpl)obj;
      MarshallingContext mctx = (MarshallingContext)ctx;
      // Keeps the start tag open for attributes until closeStartContent runs.
      mctx.startTagAttributes(0, "update");
      UpdateReactionImpl.JiBX_module_marshalAttr_2_0(obj1, mctx);
      mctx.closeStartContent();
      UpdateReactionImpl.JiBX_module_marshal_2_0(obj1, mctx);
      mctx.endTag(0, "update");
      ctx.popNamespaces();
   }
}

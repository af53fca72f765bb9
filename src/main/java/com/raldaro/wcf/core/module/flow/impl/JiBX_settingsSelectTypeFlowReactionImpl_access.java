/*
 * Maps SelectTypeFlowReactionImpl to a select-type-flow element with no namespace, for both
 * reading and writing. Reading reuses or creates the instance, takes attributes while positioned
 * on the start tag, moves past that tag, reads the nested content, and then consumes the closing
 * tag. Writing opens the tag, emits attributes, closes the start tag, writes the content, and ends
 * the element. isExtension names both this type and the reaction base, so the base accessor's
 * baseMarshal accepts this marshaller.
 */
package com.raldaro.wcf.core.module.flow.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_settingsSelectTypeFlowReactionImpl_access implements IUnmarshaller, IMarshaller {
   
   
   public final boolean isExtension(String mapping) {
      return (mapping.equals("com.raldaro.wcf.core.module.flow.impl.SelectTypeFlowReactionImpl") ||
            mapping.equals("com.raldaro.wcf.core.module.flow.impl.ReactionImpl"));
   }
   
   public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
      
      // Checked by the reaction base accessor when it picks which subtype to unmarshal.
      return ictx.isAt(null, "select-type-flow");
   }
   
   public final Object unmarshal(Object obj, IUnmarshallingContext ctx) throws JiBXException {
      
      UnmarshallingContext ictx = (UnmarshallingContext)ctx;
      SelectTypeFlowReactionImpl newobj = (SelectTypeFlowReactionImpl)obj;
      if (newobj == null) {
         // Only creates a new instance when the caller passes null; otherwise the given object is
         // filled in.
         newobj = SelectTypeFlowReactionImpl.JiBX_module_newinstance_2_0(newobj, ictx);
      }
      // Positions on the start tag so the attribute reader sees its attributes; stepping past the
      // tag first would skip them.
      ictx.parseToStartTag(null, "select-type-flow");
      newobj = SelectTypeFlowReactionImpl.JiBX_module_unmarshalAttr_2_0(newobj, ictx);
      ictx.parsePastStartTag(null, "select-type-flow");
      
      newobj = SelectTypeFlowReactionImpl.JiBX_module_unmarshal_2_0(newobj, ictx);
      
      ictx.parsePastCurrentEndTag(null, "select-type-flow");
      return newobj;
   }
   
   public final void marshal(Object obj, IMarshallingContext ctx) throws JiBXException {
      
      ctx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_settingsFactory");
      SelectTypeFlowReactionImpl obj1 = (SelectTypeFlowReactionImpl)obj;
      MarshallingContext mctx = (MarshallingContext)ctx;
      // The start tag stays open until closeStartContent, so the attributes must be written in
      // between.
      mctx.startTagAttributes(0, "select-type-flow");
      SelectTypeFlowReactionImpl.JiBX_module_marshalAttr_2_0(obj1, mctx);
      mctx.closeStartContent();
      SelectTypeFlowReactionImpl.JiBX_module_marshal_2_0(obj1, mctx);
      mctx.endTag(0, "select-type-flow");
      ctx.popNamespaces();
   }
}

/*
 * Reads and writes a SelectTaggedViewReactionImpl as a select-tagged-view element in no namespace.
 * Unmarshalling creates the object if none was supplied, reads attributes at the start tag, moves
 * past it, reads the child content, and then consumes the end tag. Marshalling writes the same
 * parts in the same order. Because isExtension also accepts the reaction base name, the reaction
 * base accessor can both find this class by element name and dispatch to it.
 */
package com.raldaro.wcf.core.module.flow.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_settingsSelectTaggedViewReactionImpl_access implements IUnmarshaller, IMarshaller {
   
   
   public final boolean isExtension(String mapping) {
      return (mapping.equals("com.raldaro.wcf.core.module.flow.impl.SelectTaggedViewReactionImpl") ||
            mapping.equals("com.raldaro.wcf.core.module.flow.impl.ReactionImpl"));
   }
   
   public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
      
      // This is the probe that the reaction base accessor chains when it selects a subtype.
      return ictx.isAt(null, "select-tagged-view");
   }
   
   public final Object unmarshal(Object obj, IUnmarshallingContext ctx) throws JiBXException {
      
      UnmarshallingContext ictx = (UnmarshallingContext)ctx;
      SelectTaggedViewReactionImpl newobj = (SelectTaggedViewReactionImpl)obj;
      if (newobj == null) {
         // An object supplied by the caller is reused; only a null leads to a new instance.
         newobj = SelectTaggedViewReactionImpl.JiBX_module_newinstance_2_0(newobj, ictx);
      }
      // Attributes can only be read while the start tag is current, so they must be read between
      // reaching and passing it.
      ictx.parseToStartTag(null, "select-tagged-view");
      newobj = SelectTaggedViewReactionImpl.JiBX_module_unmarshalAttr_2_0(newobj, ictx);
      ictx.parsePastStartTag(null, "select-tagged-view");
      
      newobj = SelectTaggedViewReactionImpl.JiBX_module_unmarshal_2_0(newobj, ictx);
      
      ictx.parsePastCurrentEndTag(null, "select-tagged-view");
      return newobj;
   }
   
   public final void marshal(Object obj, IMarshallingContext ctx) throws JiBXException {
      
      ctx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_settingsFactory");
      SelectTaggedViewReactionImpl obj1 = (SelectTaggedViewReactionImpl)obj;
      MarshallingContext mctx = (MarshallingContext)ctx;
      // Leaves the start tag open so attributes can be added; closeStartContent then ends it
      // before the child content is written.
      mctx.startTagAttributes(0, "select-tagged-view");
      SelectTaggedViewReactionImpl.JiBX_module_marshalAttr_2_0(obj1, mctx);
      mctx.closeStartContent();
      SelectTaggedViewReactionImpl.JiBX_module_marshal_2_0(obj1, mctx);
      mctx.endTag(0, "select-tagged-view");
      ctx.popNamespaces();
   }
}

/*
 * Reads and writes a ShowHelpReactionImpl as a show-help element in no namespace. On input it
 * creates the object if needed, reads attributes while the start tag is current, moves past the
 * tag, reads the child content, and then consumes the end tag. On output it opens the start tag,
 * writes attributes, closes the tag, writes the content, and ends the element, wrapped in a push
 * and pop of the factory's namespaces. isExtension also accepts the reaction base name, which the
 * base accessor's baseMarshal requires.
 */
package com.raldaro.wcf.core.module.flow.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_settingsShowHelpReactionImpl_access implements IUnmarshaller, IMarshaller {
   
   
   public final boolean isExtension(String mapping) {
      return (mapping.equals("com.raldaro.wcf.core.module.flow.impl.ShowHelpReactionImpl") ||
            mapping.equals("com.raldaro.wcf.core.module.flow.impl.ReactionImpl"));
   }
   
   public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
      
      // The reaction base accessor calls this probe when it selects a subtype by element name.
      return ictx.isAt(null, "show-help");
   }
   
   public final Object unmarshal(Object obj, IUnmarshallingContext ctx) throws JiBXException {
      
      UnmarshallingContext ictx = (UnmarshallingContext)ctx;
      ShowHelpReactionImpl newobj = (ShowHelpReactionImpl)obj;
      if (newobj == null) {
         // When the caller supplies an instance it is reused; a null argument leads to a newly
         // created one.
         newobj = ShowHelpReactionImpl.JiBX_module_newinstance_2_0(newobj, ictx);
      }
      // The attribute reader needs the start tag to be current, which is why the parser stops
      // there before passing it.
      ictx.parseToStartTag(null, "show-help");
      newobj = ShowHelpReactionImpl.JiBX_module_unmarshalAttr_2_0(newobj, ictx);
      ictx.parsePastStartTag(null, "show-help");
      
      newobj = ShowHelpReactionImpl.JiBX_module_unmarshal_2_0(newobj, ictx);
      
      ictx.parsePastCurrentEndTag(null, "show-help");
      return newobj;
   }
   
   public final void marshal(Object obj, IMarshallingContext ctx) throws JiBXException {
      
      ctx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_settingsFactory");
      ShowHelpReactionImpl obj1 = (ShowHelpReactionImpl)obj;
      MarshallingContext mctx = (MarshallingContext)ctx;
      // Attributes must be written before closeStartContent ends the open start tag.
      mctx.startTagAttributes(0, "show-help");
      ShowHelpReactionImpl.JiBX_module_marshalAttr_2_0(obj1, mctx);
      mctx.closeStartContent();
      ShowHelpReactionImpl.JiBX_module_marshal_2_0(obj1, mctx);
      mctx.endTag(0, "show-help");
      ctx.popNamespaces();
   }
}

/*
 * Maps SequenceReactionImpl to a sequence element that carries no attributes. Unmarshalling
 * creates the object if none is supplied, steps straight past the start tag, reads the children,
 * and consumes the end tag. Marshalling writes a complete start tag, the content, and the end tag.
 * The attribute-reading and attribute-writing steps used by the other reaction accessors are
 * absent here, so adding an attribute would mean switching to that pattern. isExtension also names
 * the reaction base, so this marshaller can be reached through baseMarshal.
 */
package com.raldaro.wcf.core.module.flow.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_settingsSequenceReactionImpl_access implements IUnmarshaller, IMarshaller {
   
   
   public final boolean isExtension(String mapping) {
      return (mapping.equals("com.raldaro.wcf.core.module.flow.impl.SequenceReactionImpl") ||
            mapping.equals("com.raldaro.wcf.core.module.flow.impl.ReactionImpl"));
   }
   
   public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
      
      // Used by the reaction base accessor to recognize a sequence element among the candidate
      // reactions.
      return ictx.isAt(null, "sequence");
   }
   
   public final Object unmarshal(Object obj, IUnmarshallingContext ctx) throws JiBXException {
      
      UnmarshallingContext ictx = (UnmarshallingContext)ctx;
      SequenceReactionImpl newobj = (SequenceReactionImpl)obj;
      if (newobj == null) {
         newobj = SequenceReactionImpl.JiBX_module_newinstance_2_0(newobj, ictx);
         
      }
      // No attributes are read, so the parser moves directly past the start tag instead of first
      // stopping on it.
      ictx.parsePastStartTag(null, "sequence");
      
      newobj = SequenceReactionImpl.JiBX_module_unmarshal_2_0(newobj, ictx);
      
      ictx.parsePastCurrentEndTag(null, "sequence");
      return newobj;
   }
   
   public final void marshal(Object obj, IMarshallingContext ctx) throws JiBXException {
      
      ctx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_settingsFactory");
      SequenceReactionImpl obj1 = (SequenceReactionImpl)obj;
      MarshallingContext mctx = (MarshallingContext)ctx;
      // startTag writes an already-closed start tag, leaving no place to add attributes.
      mctx.startTag(0, "sequence");
      SequenceReactionImpl.JiBX_module_marshal_2_0(obj1, mctx);
      mctx.endTag(0, "sequence");
      ctx.popNamespaces();
   }
}

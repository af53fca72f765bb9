/*
 * Reads and writes a Size as an empty "size" element that carries its data only in attributes.
 * Unmarshalling positions on the start tag, lets Size read the attributes, then consumes the start
 * and end tags. Marshalling opens the start tag, lets Size add its attributes, and closes the tag
 * as empty while this binding's namespace set is pushed.
 */
package com.raldaro.wcf.core.module;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * JiBX generated class
 */
public class JiBX_moduleSize_access implements IUnmarshaller, IMarshaller {
   public JiBX_moduleSize_access() {
   }

   public final boolean isExtension(String mapping) {
      return mapping.equals("com.raldaro.wcf.core.module.Size") ? true : false;
   }

   public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
      // True only when the parser is at a "size" start tag with no namespace.
      return ctx.isAt(null, JiBX_name_340_0);
   }

   public final Object unmarshal(Object old, IUnmarshallingContext ictx) throws JiBXException {
      UnmarshallingContext ctx = (UnmarshallingContext)ictx;
      Size inst;
      // Reusing a passed object lets the attributes overwrite its fields rather than building a
      // fresh Size.
      if (old != null) {
         inst = (Size)old;
      } else {
         inst = Size.JiBX_module_newinstance_1_0(null, ctx);
      }

      // initialize the instance to be unmarshalled
      ctx.parseToStartTag(null, JiBX_name_340_0);
      inst = (Size)Size.JiBX_module_unmarshalAttr_1_0(inst, ctx);
      // Only after the attributes are read is the start tag consumed, followed directly by the end
      // tag.
      ctx.parsePastStartTag(null, JiBX_name_340_0);
      ctx.parsePastCurrentEndTag(null, JiBX_name_340_0);
      return inst;
   }

   public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
      MarshallingContext ctx = (MarshallingContext)ictx;

      // push current namespaces onto stack
      ctx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");

      // marshal element data
      Size inst = (Size)obj;
      // Leaves the start tag open so Size can append attributes.
      ctx.startTagAttributes(0, JiBX_name_340_0);
      Size.JiBX_module_marshalAttr_1_0(inst, ctx);
      // Emits the tag as empty, so no content and no separate end tag follow.
      ctx.closeStartEmpty();

      // clear previous namespace set from stack
      ctx.popNamespaces();
   }

   private static final String JiBX_name_340_0 = "size";
}

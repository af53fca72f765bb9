/*
 * Reads and writes a ContextInputImpl as an element named entry with no namespace. Unmarshalling
 * creates an instance when none is given, then moves to the start tag, reads the attributes, moves
 * past the start tag, reads the content and consumes the end tag. Marshalling writes the same
 * structure in the same order.
 */
package com.raldaro.wcf.core.module.base;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_moduleContextInputImpl_access implements IUnmarshaller, IMarshaller
{
   public final boolean isPresent(IUnmarshallingContext ctx) throws org.jibx.runtime.JiBXException
   {
      // Recognised purely by the element name entry in no namespace.
      return ctx.isAt(null, "entry");
   }

   public final Object unmarshal(Object obj, IUnmarshallingContext ctx) throws org.jibx.runtime.JiBXException
   {
      UnmarshallingContext unmar0 = (UnmarshallingContext)ctx;
      ContextInputImpl objx = (ContextInputImpl)obj;
      if (objx == null)
      {
         // A fresh instance is made only when the caller passed none; otherwise the given object
         // is filled.
         objx = ContextInputImpl.JiBX_module_newinstance_3_0(null, unmar0);
      }
      unmar0.parseToStartTag(null, "entry");
      objx = (ContextInputImpl)ContextInputImpl.JiBX_module_unmarshalAttr_3_0(objx, unmar0);
      unmar0.parsePastStartTag(null, "entry");
      objx = (ContextInputImpl)ContextInputImpl.JiBX_module_unmarshal_3_0(objx, unmar0);
      unmar0.parsePastCurrentEndTag(null, "entry");
      return objx;
   }

   public final void marshal(Object obj, IMarshallingContext ctx) throws org.jibx.runtime.JiBXException
   {
      ctx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
      ContextInputImpl object = (ContextInputImpl)obj;
      ((MarshallingContext)ctx).startTagAttributes(0, "entry");
      ContextInputImpl.JiBX_module_marshalAttr_3_0(object, (MarshallingContext)ctx);
      ((MarshallingContext)ctx).closeStartContent();
      ContextInputImpl.JiBX_module_marshal_3_0(object, (MarshallingContext)ctx);
      ((MarshallingContext)ctx).endTag(0, "entry");
      ctx.popNamespaces();
   }

   public final boolean isExtension(String mapname)
   {
      // This mapping extends no other, so only its own name is accepted.
      if (!mapname.equals("com.raldaro.wcf.core.module.base.ContextInputImpl"))
      {
         return false;
      }
      return true;
   }
}

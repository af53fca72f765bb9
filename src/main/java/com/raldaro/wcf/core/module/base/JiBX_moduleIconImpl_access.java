/*
 * Reads and writes an IconImpl as an element named icon, using the same start tag, attributes,
 * content and end tag order as the context input accessor, with the fields handled by IconImpl's
 * static JiBX methods. The base entity accessor reaches this class when its dispatch settles on
 * the icon mapping.
 */
package com.raldaro.wcf.core.module.base;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_moduleIconImpl_access implements IUnmarshaller, IMarshaller
{
   public final boolean isPresent(IUnmarshallingContext ctx) throws org.jibx.runtime.JiBXException
   {
      // True only when the parser is at an icon element in no namespace; the base entity accessor
      // tries this check last.
      return ctx.isAt(null, "icon");
   }

   public final Object unmarshal(Object obj, IUnmarshallingContext ctx) throws org.jibx.runtime.JiBXException
   {
      UnmarshallingContext unmar0 = (UnmarshallingContext)ctx;
      IconImpl objx = (IconImpl)obj;
      if (objx == null)
      {
         objx = IconImpl.JiBX_module_newinstance_5_0(null, unmar0);
      }
      unmar0.parseToStartTag(null, "icon");
      objx = IconImpl.JiBX_module_unmarshalAttr_5_0(objx, unmar0);
      unmar0.parsePastStartTag(null, "icon");
      objx = IconImpl.JiBX_module_unmarshal_5_0(objx, unmar0);
      unmar0.parsePastCurrentEndTag(null, "icon");
      return objx;
   }

   public final void marshal(Object obj, IMarshallingContext ctx) throws org.jibx.runtime.JiBXException
   {
      ctx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
      IconImpl object = (IconImpl)obj;
      ((MarshallingContext)ctx).startTagAttributes(0, "icon");
      IconImpl.JiBX_module_marshalAttr_5_0(object, (MarshallingContext)ctx);
      ((MarshallingContext)ctx).closeStartContent();
      IconImpl.JiBX_module_marshal_5_0(object, (MarshallingContext)ctx);
      ((MarshallingContext)ctx).endTag(0, "icon");
      ctx.popNamespaces();
   }

   public final boolean isExtension(String mapname)
   {
      // Accepting BaseEntity as well lets icons pass the base entity accessor's baseMarshal check.
      if (!mapname.equals("com.raldaro.wcf.core.module.base.IconImpl") && !mapname.equals("com.raldaro.wcf.core.module.base.BaseEntity"))
      {
         return false;
      }
      return true;
   }
}

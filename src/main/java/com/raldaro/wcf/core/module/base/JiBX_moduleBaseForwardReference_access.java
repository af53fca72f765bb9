/*
 * Dispatches the abstract forward reference mapping, which has a single concrete mapping,
 * ViewForwardReference. Presence checks and the unmarshalling of new objects go to that mapping,
 * while an existing object is filled with the forward reference part only. Marshalling writes only
 * the forward reference attributes and content, and baseMarshal checks that an object's own
 * mapping extends this one before passing the object to it.
 */
package com.raldaro.wcf.core.module.base;

import org.jibx.runtime.IAbstractMarshaller;
import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_moduleBaseForwardReference_access implements IUnmarshaller, IMarshaller, IAbstractMarshaller
{
   public final boolean isPresent(IUnmarshallingContext ctx) throws org.jibx.runtime.JiBXException
   {
      boolean ret0;

      // Present only when the view forward reference mapping recognises the current element.
      ret0 = ctx.getUnmarshaller("com.raldaro.wcf.core.module.view.impl.ViewForwardReference").isPresent(ctx);
      if (ret0)
      {
         return ret0;
      }
      else
      {
         return false;
      }
   }

   public final Object unmarshal(Object obj, IUnmarshallingContext ctx) throws org.jibx.runtime.JiBXException
   {
      BaseForwardReference newobj = (BaseForwardReference)obj;
      if (newobj != null)
      {
         // an existing instance is filled in with the base mapping only
         BaseForwardReference reference = BaseForwardReference.JiBX_module_unmarshalAttr_5_0(newobj,
                 (UnmarshallingContext)ctx);
         ((UnmarshallingContext)ctx).next();
         // next() moves the parser past the start tag before the content is read; only fields of
         // the forward reference mapping are filled.
         return BaseForwardReference.JiBX_module_unmarshal_5_0(reference, (UnmarshallingContext)ctx);
      }
      IUnmarshaller unmar0;
      boolean ret0;
      // A new object can only come from the view forward reference mapping; otherwise
      // unmarshalling fails with the name of the current element.
      unmar0 = ctx.getUnmarshaller("com.raldaro.wcf.core.module.view.impl.ViewForwardReference");
      ret0 = unmar0.isPresent(ctx);
      if (ret0)
      {
         return unmar0.unmarshal(newobj, ctx);
      }
      else
      {
         throw new org.jibx.runtime.JiBXException("Element " + ((UnmarshallingContext)
                 ctx).currentNameString() + " has no mapping that extends com.raldaro.wcf.core.module.base.BaseForwardReference");
      }
   }

   public final void marshal(Object obj, IMarshallingContext ctx) throws org.jibx.runtime.JiBXException
   {
      // Like the base entity accessor, this writes no tag of its own; the attributes are closed
      // off before the content is written.
      ctx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
      BaseForwardReference object = (BaseForwardReference)obj;
      com.raldaro.wcf.core.module.base.BaseForwardReference.JiBX_module_marshalAttr_5_0(object,
              (MarshallingContext)ctx);
      ((MarshallingContext)ctx).closeStartContent();
      com.raldaro.wcf.core.module.base.BaseForwardReference.JiBX_module_marshal_5_0(object,
              (MarshallingContext)ctx);
      ctx.popNamespaces();
   }

   public final boolean isExtension(String mapname)
   {
      // Accepts BaseEntity as well as its own name because this mapping extends the base entity
      // mapping, which lets forward references pass the base entity accessor's baseMarshal check.
      if (!mapname.equals("com.raldaro.wcf.core.module.base.BaseForwardReference") && !mapname.equals("com.raldaro.wcf.core.module.base.BaseEntity"))
      {
         return false;
      }
      return true;
   }

   public final void baseMarshal(Object obj, IMarshallingContext ctx) throws org.jibx.runtime.JiBXException
   {
      IMarshaller marshaller = (IMarshaller)ctx.getMarshaller(obj.getClass().getName());
      // Rejects an object whose class mapping does not extend the forward reference mapping before
      // any output is written.
      if (!marshaller.isExtension("com.raldaro.wcf.core.module.base.BaseForwardReference"))
      {
         throw new org.jibx.runtime.JiBXException("Mapping for type " + obj.getClass().getName()
                 + " must extend abstract mapping for type com.raldaro.wcf.core.module.base.BaseForwardReference");
      }
      marshaller.marshal(obj, ctx);
   }
}

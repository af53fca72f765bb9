/*
 * Dispatches the abstract base entity mapping to its concrete mappings. Presence checks and
 * unmarshalling try, in a fixed order, the mappings for functions, forward references, query
 * entities, views, tasks, associations, renderers and icons, and take the first one whose element
 * is at the current parser position. Marshalling writes only the base entity attributes and
 * content. baseMarshal sends an object to the marshaller of its own class after checking that this
 * marshaller extends the base entity mapping.
 */
package com.raldaro.wcf.core.module.base;

import org.jibx.runtime.IAbstractMarshaller;
import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * The BaseEntity mapping has no element name of its own, so whether one is present is decided
 * entirely by the subtype mappings.
 */
public class JiBX_moduleBaseEntity_access implements IUnmarshaller, IMarshaller, IAbstractMarshaller
{
   public final boolean isPresent(IUnmarshallingContext ctx) throws org.jibx.runtime.JiBXException
   {
      boolean ret0;

      // Returns true as soon as one of the eight subtype mappings reports its element; the order
      // is the same as in unmarshal, so both agree on which mapping claims an element. It returns
      // false for an element that none of them recognises.
      ret0 = ctx.getUnmarshaller("com.raldaro.wcf.core.module.function.impl.AbstractFunction").isPresent(ctx);
      if (ret0)
      {
         return ret0;
      }
      else
      {
         // BaseForwardReference is itself abstract, and its accessor passes the check on to the
         // view forward reference mapping.
         ret0 = ctx.getUnmarshaller("com.raldaro.wcf.core.module.base.BaseForwardReference").isPresent(ctx);
         if (ret0)
         {
            return ret0;
         }
         else
         {
            ret0 = ctx.getUnmarshaller("com.raldaro.wcf.core.module.query.QueryEntityImpl").isPresent(ctx);
            if (ret0)
            {
               return ret0;
            }
            else
            {
               ret0 = ctx.getUnmarshaller("com.raldaro.wcf.core.module.view.impl.AbstractView").isPresent(ctx);
               if (ret0)
               {
                  return ret0;
               }
               else
               {
                  ret0 = ctx.getUnmarshaller("com.raldaro.wcf.core.module.task.TaskImpl").isPresent(ctx);
                  if (ret0)
                  {
                     return ret0;
                  }
                  else
                  {
                     ret0 = ctx.getUnmarshaller("com.raldaro.wcf.core.module.association.BaseAssociation").isPresent(ctx);
                     if (ret0)
                     {
                        return ret0;
                     }
                     else
                     {
                        ret0 = ctx.getUnmarshaller("com.raldaro.wcf.core.module.renderer.impl.RendererEntityImpl").isPresent(ctx);
                        if (ret0)
                        {
                           return ret0;
                        }
                        else
                        {
                           ret0 = ctx.getUnmarshaller("com.raldaro.wcf.core.module.base.IconImpl").isPresent(ctx);
                           if (ret0)
                           {
                              return ret0;
                           }
                           else
                           {
                              return false;
                           }
                        }
                     }
                  }
               }
            }
         }
      }
   }

   public final Object unmarshal(Object obj, IUnmarshallingContext ctx) throws org.jibx.runtime.JiBXException
   {
      BaseEntity newobj = (BaseEntity)obj;
      if (newobj != null)
      {
         // an existing instance is filled in with the base mapping only
         BaseEntity entity = BaseEntity.JiBX_module_unmarshalAttr_4_0(newobj, (UnmarshallingContext)ctx);
         ((UnmarshallingContext)ctx).next();
         // next() moves the parser from the start tag into the content before the content is read;
         // no subtype fields are read on this path.
         return BaseEntity.JiBX_module_unmarshal_4_0(entity, (UnmarshallingContext)ctx);
      }
      // From here newobj is null, so the subtype mapping that is present creates its own instance
      // and reads the whole element.
      IUnmarshaller unmar0;
      boolean ret0;
      unmar0 = ctx.getUnmarshaller("com.raldaro.wcf.core.module.function.impl.AbstractFunction");
      ret0 = unmar0.isPresent(ctx);
      if (ret0)
      {
         return unmar0.unmarshal(newobj, ctx);
      }
      else
      {
         unmar0 = ctx.getUnmarshaller("com.raldaro.wcf.core.module.base.BaseForwardReference");
         ret0 = unmar0.isPresent(ctx);
         if (ret0)
         {
            return unmar0.unmarshal(newobj, ctx);
         }
         else
         {
            unmar0 = ctx.getUnmarshaller("com.raldaro.wcf.core.module.query.QueryEntityImpl");
            ret0 = unmar0.isPresent(ctx);
            if (ret0)
            {
               return unmar0.unmarshal(newobj, ctx);
            }
            else
            {
               unmar0 = ctx.getUnmarshaller("com.raldaro.wcf.core.module.view.impl.AbstractView");
               ret0 = unmar0.isPresent(ctx);
               if (ret0)
               {
                  return unmar0.unmarshal(newobj, ctx);
               }
               else
               {
                  unmar0 = ctx.getUnmarshaller("com.raldaro.wcf.core.module.task.TaskImpl");
                  ret0 = unmar0.isPresent(ctx);
                  if (ret0)
                  {
                     return unmar0.unmarshal(newobj, ctx);
                  }
                  else
                  {
                     unmar0 = ctx.getUnmarshaller("com.raldaro.wcf.core.module.association.BaseAssociation");
                     ret0 = unmar0.isPresent(ctx);
                     if (ret0)
                     {
                        return unmar0.unmarshal(newobj, ctx);
                     }
                     else
                     {
                        unmar0 = ctx.getUnmarshaller("com.raldaro.wcf.core.module.renderer.impl.RendererEntityImpl");
                        ret0 = unmar0.isPresent(ctx);
                        if (ret0)
                        {
                           return unmar0.unmarshal(newobj, ctx);
                        }
                        else
                        {
                           unmar0 = ctx.getUnmarshaller("com.raldaro.wcf.core.module.base.IconImpl");
                           ret0 = unmar0.isPresent(ctx);
                           if (ret0)
                           {
                              return unmar0.unmarshal(newobj, ctx);
                           }
                           else
                           {
                              // Reached only when none of the eight subtype mappings recognises
                              // the current element; the message names that element.
                              throw new org.jibx.runtime.JiBXException("Element " + ((UnmarshallingContext)
                                        ctx).currentNameString() + " has no mapping that extends com.raldaro.wcf.core.module.base.BaseEntity");
                           }
                        }
                     }
                  }
               }
            }
         }
      }
   }

   public final void marshal(Object obj, IMarshallingContext ctx) throws org.jibx.runtime.JiBXException
   {
      // No start or end tag is written here, so the enclosing tag comes from the caller;
      // closeStartContent ends the attribute list before the content is written.
      ctx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
      BaseEntity object = (BaseEntity)obj;
      com.raldaro.wcf.core.module.base.BaseEntity.JiBX_module_marshalAttr_4_0(object, (MarshallingContext)ctx);
      ((MarshallingContext)ctx).closeStartContent();
      com.raldaro.wcf.core.module.base.BaseEntity.JiBX_module_marshal_4_0(object, (MarshallingContext)ctx);
      ctx.popNamespaces();
   }

   public final boolean isExtension(String mapname)
   {
      // Only the BaseEntity mapping name itself is accepted, since this mapping is the root of the
      // hierarchy.
      if (!mapname.equals("com.raldaro.wcf.core.module.base.BaseEntity"))
      {
         return false;
      }
      return true;
   }

   public final void baseMarshal(Object obj, IMarshallingContext ctx) throws org.jibx.runtime.JiBXException
   {
      // Uses the marshaller for the object's runtime class and refuses it unless that mapping
      // declares itself an extension of BaseEntity. For example, an IconImpl passes, because the
      // icon accessor accepts the BaseEntity name.
      IMarshaller marshaller = (IMarshaller)ctx.getMarshaller(obj.getClass().getName());
      if (!marshaller.isExtension("com.raldaro.wcf.core.module.base.BaseEntity"))
      {
         throw new org.jibx.runtime.JiBXException("Mapping for type " + obj.getClass().getName() +
                 " must extend abstract mapping for type com.raldaro.wcf.core.module.base.BaseEntity");
      }
      marshaller.marshal(obj, ctx);
   }
}

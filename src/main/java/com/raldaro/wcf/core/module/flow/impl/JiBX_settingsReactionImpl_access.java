/*
 * Implements the abstract mapping for the reaction base type. When reading a new element it asks
 * seventeen concrete reaction unmarshallers, in a fixed order, which one recognizes the current
 * element, and hands the whole element to that one. When given an existing object it fills in only
 * the base content shared by every reaction. For writing, baseMarshal dispatches on the object's
 * runtime class, while marshal writes the base content inside a start tag that the caller has
 * already opened. isPresent and the null branch of unmarshal probe the same list in the same
 * order, so a new reaction type must be added to both.
 */
package com.raldaro.wcf.core.module.flow.impl;

import org.jibx.runtime.IAbstractMarshaller;
import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_settingsReactionImpl_access implements IUnmarshaller, IMarshaller, IAbstractMarshaller {
   
   
   /**
    * Matches only the base type's own name; a concrete accessor answers true for its own name and
    * for this base name, which is what baseMarshal checks.
    */
   public final boolean isExtension(String mapping) {
      return (mapping.equals("com.raldaro.wcf.core.module.flow.impl.ReactionImpl"));
   }
   
   /**
    * Short-circuits at the first concrete unmarshaller that reports the parser at its element;
    * returns false when none does, for example on an element name that no reaction maps.
    */
   public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
      
      IUnmarshaller dum;
      dum = (IUnmarshaller)ictx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.ChooseTypeReactionImpl");
      if (dum.isPresent(ictx) ||
            (dum = (IUnmarshaller)ictx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.ChooseValueReactionImpl"))
                  .isPresent(ictx) ||
            (dum = (IUnmarshaller)ictx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.CreateViewReactionImpl"))
                  .isPresent(ictx) ||
            (dum = (IUnmarshaller)ictx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.DwellReactionImpl"))
                  .isPresent(ictx) ||
            (dum = (IUnmarshaller)ictx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.ExternalUrlReactionImpl"))
                  .isPresent(ictx) ||
            (dum = (IUnmarshaller)ictx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.InvokeTaskReactionImpl"))
                  .isPresent(ictx) ||
            (dum = (IUnmarshaller)ictx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.NextPageReactionImpl"))
                  .isPresent(ictx) ||
            (dum = (IUnmarshaller)ictx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.NewWindowReactionImpl"))
                  .isPresent(ictx) ||
            (dum = (IUnmarshaller)ictx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.NOPReactionImpl"))
                  .isPresent(ictx) ||
            (dum = (IUnmarshaller)ictx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.PopupReactionImpl"))
                  .isPresent(ictx) ||
            (dum = (IUnmarshaller)ictx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.PreviousReactionImpl"))
                  .isPresent(ictx) ||
            (dum = (IUnmarshaller)ictx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.SelectTaggedViewReactionImpl"))
                  .isPresent(ictx) ||
            (dum = (IUnmarshaller)ictx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.SelectTypeFlowReactionImpl"))
                  .isPresent(ictx) ||
            (dum = (IUnmarshaller)ictx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.SequenceReactionImpl"))
                  .isPresent(ictx) ||
            (dum = (IUnmarshaller)ictx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.ShowHelpReactionImpl"))
                  .isPresent(ictx) ||
            (dum = (IUnmarshaller)ictx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.UpdateReactionImpl"))
                  .isPresent(ictx) ||
            (dum = (IUnmarshaller)ictx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.ActivityManagerReactionImpl"))
                  .isPresent(ictx)) {
         return true;
      }
      
      return false;
   }
   
   /**
    * A null obj starts a new element and picks the subtype by element name; a non-null obj is a
    * subtype instance whose shared base content is being read.
    */
   public final Object unmarshal(Object obj, IUnmarshallingContext ctx) throws JiBXException {
      
      IUnmarshaller dum;
      if (obj == null) {
         dum = (IUnmarshaller)ctx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.ChooseTypeReactionImpl");
         // dum is reassigned in each clause, so once the condition holds it is the first match; at
         // a sequence element, the first thirteen probes fail and the chain stops at the sequence
         // unmarshaller.
         if (dum.isPresent(ctx) ||
               (dum = (IUnmarshaller)ctx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.ChooseValueReactionImpl"))
                     .isPresent(ctx) ||
               (dum = (IUnmarshaller)ctx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.CreateViewReactionImpl"))
                     .isPresent(ctx) ||
               (dum = (IUnmarshaller)ctx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.DwellReactionImpl"))
                     .isPresent(ctx) ||
               (dum = (IUnmarshaller)ctx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.ExternalUrlReactionImpl"))
                     .isPresent(ctx) ||
               (dum = (IUnmarshaller)ctx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.InvokeTaskReactionImpl"))
                     .isPresent(ctx) ||
               (dum = (IUnmarshaller)ctx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.NextPageReactionImpl"))
                     .isPresent(ctx) ||
               (dum = (IUnmarshaller)ctx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.NewWindowReactionImpl"))
                     .isPresent(ctx) ||
               (dum = (IUnmarshaller)ctx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.NOPReactionImpl"))
                     .isPresent(ctx) ||
               (dum = (IUnmarshaller)ctx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.PopupReactionImpl"))
                     .isPresent(ctx) ||
               (dum = (IUnmarshaller)ctx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.PreviousReactionImpl"))
                     .isPresent(ctx) ||
               (dum = (IUnmarshaller)ctx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.SelectTaggedViewReactionImpl"))
                     .isPresent(ctx) ||
               (dum = (IUnmarshaller)ctx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.SelectTypeFlowReactionImpl"))
                     .isPresent(ctx) ||
               (dum = (IUnmarshaller)ctx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.SequenceReactionImpl"))
                     .isPresent(ctx) ||
               (dum = (IUnmarshaller)ctx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.ShowHelpReactionImpl"))
                     .isPresent(ctx) ||
               (dum = (IUnmarshaller)ctx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.UpdateReactionImpl"))
                     .isPresent(ctx) ||
               (dum = (IUnmarshaller)ctx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.ActivityManagerReactionImpl"))
                     .isPresent(ctx)) {
            // Passing null lets the chosen unmarshaller create the concrete instance and consume
            // the element from start tag to end tag.
            return dum.unmarshal(null, ctx);
         }
         // if execution reaches here no element mapping extends this mapping
         throw new JiBXException("Element " + ((UnmarshallingContext)ctx).currentNameString() + " has no mapping that extends com.raldaro.wcf.core.module.flow.impl.ReactionImpl");
      }
      // existing object: unmarshal the abstract base content into it
      UnmarshallingContext ictx = (UnmarshallingContext)ctx;
      // A ClassCastException results if the supplied object is not a ReactionImpl.
      ReactionImpl newobj = (ReactionImpl)obj;
      // Advances the parser by one event before the base content is read.
      ictx.next();
      // The object returned by the base-content reader is passed back unchanged to the caller.
      return ReactionImpl.JiBX_module_unmarshal_1_0(newobj, ictx);
   }
   
   /**
    * Opens no element of its own: closeStartContent ends a start tag the caller must already have
    * begun, so any attributes must be written before this call.
    */
   public final void marshal(Object obj, IMarshallingContext ctx) throws JiBXException {
      
      // Pushes the binding factory's namespace set for this content; the matching pop comes after
      // the base content is written.
      ctx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_settingsFactory");
      ReactionImpl obj1 = (ReactionImpl)obj;
      MarshallingContext mctx = (MarshallingContext)ctx;
      mctx.closeStartContent();
      ReactionImpl.JiBX_module_marshal_1_0(obj1, mctx);
      ctx.popNamespaces();
   }
   
   /**
    * Writes any reaction polymorphically. An UpdateReactionImpl instance finds the update
    * accessor, whose isExtension includes the base name, so a full update element is written. A
    * null obj fails at getClass with a NullPointerException.
    */
   public final void baseMarshal(Object obj, IMarshallingContext ctx) throws JiBXException {
      
      IMarshaller sub = (IMarshaller)ctx.getMarshaller(obj.getClass().getName());
      if (sub.isExtension("com.raldaro.wcf.core.module.flow.impl.ReactionImpl")) {
         sub.marshal(obj, ctx);
      } else {
         // Reached when the marshaller registered for the runtime class does not declare this base
         // type among its extensions.
         throw new JiBXException("Mapping for type " + obj.getClass().getName() + " must extend abstract mapping for type com.raldaro.wcf.core.module.flow.impl.ReactionImpl");
      }
   }
}

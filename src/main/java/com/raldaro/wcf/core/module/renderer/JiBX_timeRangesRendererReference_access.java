package com.raldaro.wcf.core.module.renderer;

import org.jibx.runtime.IAbstractMarshaller;
import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * Abstract-mapping handler for RendererReference. Unmarshalling is dispatched to one of three
 * concrete subtype mappings, while marshalling writes only the base-type attributes.
 */
public class JiBX_timeRangesRendererReference_access implements IUnmarshaller, IMarshaller, IAbstractMarshaller {
  
  public final boolean isExtension(String mapping) {
    // Only the exact RendererReference mapping name counts as an extension. Any other name returns
    // false, including a subtype's own name.
    if (!mapping.equals("com.raldaro.wcf.core.module.renderer.RendererReference")) {
      return false;
    } else {
      return true;
    }
  }
  
  public final void baseMarshal(Object obj, IMarshallingContext ictx)
   throws JiBXException {
    
    // Look up handling object for the specified class and validate.
    IMarshaller unm = ictx.getMarshaller(obj.getClass().getName());
    // A concrete mapping that does not extend the abstract RendererReference mapping is rejected
    // here, before any output is written.
    if (!unm.isExtension("com.raldaro.wcf.core.module.renderer.RendererReference")) {
      throw new JiBXException("Mapping for type " + obj.getClass().getName()
       + " must extend abstract mapping for type "
       + "com.raldaro.wcf.core.module.renderer.RendererReference" + "");
    }
    
    // Invoke the marshaller for the base type.
    unm.marshal(obj, ictx);
  }
  
  /**
   * Candidates are probed in a fixed order: data, then null, then error. The first match wins, so
   * reordering changes which mapping claims an element that several recognise.
   */
  public final boolean isPresent(IUnmarshallingContext ctx)
   throws JiBXException {
    
    // Check for type encoded as the element name.
    if (ctx.getUnmarshaller("com.raldaro.wcf.core.module.renderer.DataRendererReference")
     .isPresent(ctx)) {
      return true;
    } else if (ctx.getUnmarshaller("com.raldaro.wcf.core.module.renderer.NullRendererReference")
     .isPresent(ctx)) {
      return true;
    } else if (ctx.getUnmarshaller("com.raldaro.wcf.core.module.renderer.ErrorRendererReference")
     .isPresent(ctx)) {
      return true;
    } else {
      return false;
    }
  }
  
  public final Object unmarshal(Object old, IUnmarshallingContext ictx)
   throws JiBXException {
    RendererReference obj = (RendererReference)old;
    if (obj == null) {
      IUnmarshaller unm;
      
      // Note that this clause will only be used if no instance is passed in on
      // the call. In particular, lazy handling is not supported for abstract
      // mappings because there's no way to know the appropriate concrete type
      // until the actual instance found is known.
      
      // This first invokes the isPresent() methods of all the candidate
      // mappings, until one returns true, then invokes the unmarshal()
      // method of that mapping.
      if ((unm=ictx.getUnmarshaller("com.raldaro.wcf.core.module.renderer.DataRendererReference")).isPresent(ictx)) {
        return unm.unmarshal(null, ictx);
      } else if ((unm=ictx.getUnmarshaller("com.raldaro.wcf.core.module.renderer.NullRendererReference")).isPresent(ictx)) {
        return unm.unmarshal(null, ictx);
      } else if ((unm=ictx.getUnmarshaller("com.raldaro.wcf.core.module.renderer.ErrorRendererReference")).isPresent(ictx)) {
        return unm.unmarshal(null, ictx);
      } else {
        // None of the three candidates recognised the current element. The message reads the
        // element name through the concrete UnmarshallingContext, so ictx must be that
        // implementation.
        throw new JiBXException("Element " +
         ((UnmarshallingContext)ictx).currentNameString() +
         " has no mapping that extends com.raldaro.wcf.core.module.renderer.RendererReference");
      }
    } else {
      
      // Handle unmarshalling into existing instance.
      obj = RendererReference.JiBX_configTypes_unmarshalAttr_1_0(obj, (UnmarshallingContext)ictx);
      ((UnmarshallingContext)ictx).next();
      return obj;
    }
  }
  
  public final void marshal(Object obj, IMarshallingContext ictx)
   throws JiBXException {
    
    // Start output of the concrete element.
    ictx.pushNamespaces("com.raldaro.wcf.core.timerange.JiBX_timeRangesFactory");
    RendererReference.JiBX_module_marshalAttr_1_0((RendererReference)obj, (MarshallingContext)ictx);
    ((MarshallingContext)ictx).closeStartContent();
    ictx.popNamespaces();
  }
}

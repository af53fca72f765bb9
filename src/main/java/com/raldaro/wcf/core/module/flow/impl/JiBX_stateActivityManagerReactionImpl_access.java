/*
 * Maps ActivityManagerReactionImpl to and from the activity-manager XML element for the JiBX
 * runtime, acting as both its unmarshaller and marshaller. Reading creates the object only when
 * none is supplied. It then lets the class read attributes while the parser is on the start tag,
 * reads the body, and consumes the end tag. Writing follows the same order inside a namespace
 * scope that is pushed at the start and popped at the end.
 */
package com.raldaro.wcf.core.module.flow.impl;

public class JiBX_stateActivityManagerReactionImpl_access implements org.jibx.runtime.IUnmarshaller,
      org.jibx.runtime.IMarshaller
{
   
   
   /**
    * Returns true for this class name or the shared ReactionImpl base name, compared exactly, so
    * this mapping is also offered when the base type is requested.
    */
   public final boolean isExtension(String mapped) {
      return mapped.equals("com.raldaro.wcf.core.module.flow.impl.ActivityManagerReactionImpl") ||
         mapped.equals("com.raldaro.wcf.core.module.flow.impl.ReactionImpl");
   }
   
      
   /**
    * Isset method for element object.
    * 
    * @param ictx unmarshalling context 
    */
   public final boolean isPresent(org.jibx.runtime.IUnmarshallingContext ictx)
      throws org.jibx.runtime.JiBXException {
      return ictx.isAt(null, "activity-manager");
   }
   
   /**
    * Unmarshal element object.
    * 
    * @param obj object to populate, or <code>null</code> if creating
    * @param ictx unmarshalling context
    */
   public final Object unmarshal(Object obj, org.jibx.runtime.IUnmarshallingContext ictx)
      throws org.jibx.runtime.JiBXException {
      
      // Only a null argument triggers creation; a supplied object is filled in place.
      if (obj == null) {
         obj = ActivityManagerReactionImpl.JiBX_module_newinstance_2_0(null, (org.jibx.runtime.impl.UnmarshallingContext)ictx);
      }
      ActivityManagerReactionImpl ibval = (ActivityManagerReactionImpl)obj;
      ((org.jibx.runtime.impl.UnmarshallingContext)ictx).parseToStartTag(null, "activity-manager");
      ibval = ActivityManagerReactionImpl.JiBX_module_unmarshalAttr_2_0(ibval, (org.jibx.runtime.impl.UnmarshallingContext)ictx);
      ((org.jibx.runtime.impl.UnmarshallingContext)ictx).parsePastStartTag(null, "activity-manager");
      
      // Each helper returns the object to keep using, so the method returns that result rather
      // than the original argument.
      ibval = ActivityManagerReactionImpl.JiBX_module_unmarshal_2_0(ibval, (org.jibx.runtime.impl.UnmarshallingContext)ictx);
      ((org.jibx.runtime.impl.UnmarshallingContext)ictx).parsePastCurrentEndTag(null, "activity-manager");
      return ibval;
   }
   
   /**
    * Marshal element to output.
    * 
    * @param obj object to marshal
    * @param ictx marshalling context
    */
   public final void marshal(Object obj, org.jibx.runtime.IMarshallingContext ictx)
      throws org.jibx.runtime.JiBXException {
      
      ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_stateFactory");
      ActivityManagerReactionImpl ibval = (ActivityManagerReactionImpl)obj;
      ((org.jibx.runtime.impl.MarshallingContext)ictx).startTagAttributes(0, "activity-manager");
      ActivityManagerReactionImpl.JiBX_module_marshalAttr_2_0(ibval, (org.jibx.runtime.impl.MarshallingContext)ictx);
      ((org.jibx.runtime.impl.MarshallingContext)ictx).closeStartContent();
      ActivityManagerReactionImpl.JiBX_module_marshal_2_0(ibval, (org.jibx.runtime.impl.MarshallingContext)ictx);
      ((org.jibx.runtime.impl.MarshallingContext)ictx).endTag(0, "activity-manager");
      ictx.popNamespaces();
   }
   
}

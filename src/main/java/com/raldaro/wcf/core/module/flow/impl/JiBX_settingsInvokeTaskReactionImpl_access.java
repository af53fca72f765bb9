/*
 * Converts between an InvokeTaskReactionImpl and an "invoke-task" XML element in no namespace. The
 * JiBX runtime calls isPresent to test whether the parser is on this element and unmarshal to read
 * it into an object. It calls marshal to write it back. Both directions handle attributes first,
 * then child content, then the end tag. The actual field handling is delegated to
 * InvokeTaskReactionImpl's static methods.
 */
package com.raldaro.wcf.core.module.flow.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_settingsInvokeTaskReactionImpl_access implements IUnmarshaller,IMarshaller {
   
   public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
      return ctx.isAt(null, "invoke-task");
   }
   
   public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
      UnmarshallingContext ctx = (UnmarshallingContext)ictx;
      // Creates an instance only when the caller passes null, so an existing object can be filled
      // in place; the cast requires an InvokeTaskReactionImpl.
      if (obj == null) {
         obj = (Object)InvokeTaskReactionImpl.JiBX_module_newinstance_2_0(null, ctx);
      }
      InvokeTaskReactionImpl inst = (InvokeTaskReactionImpl)obj;
      // Stops at the start tag without consuming it, because unmarshalAttr reads attributes from
      // that tag.
      ctx.parseToStartTag(null, "invoke-task");
      // unmarshal attribute data
      inst = InvokeTaskReactionImpl.JiBX_module_unmarshalAttr_2_0(inst, ctx);
      ctx.parsePastStartTag(null, "invoke-task");
      // unmarshal element data
      inst = InvokeTaskReactionImpl.JiBX_module_unmarshal_2_0(inst, ctx);
      // Consumes the closing "invoke-task" tag so the parser ends just past this element.
      ctx.parsePastCurrentEndTag(null, "invoke-task");
      return (Object)inst;
   }
   
   public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
      // Balanced by popNamespaces at the end of the method.
      ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_settingsFactory");
      MarshallingContext ctx = (MarshallingContext)ictx;
      InvokeTaskReactionImpl inst = (InvokeTaskReactionImpl)obj;
      ctx.startTagAttributes(0, "invoke-task");
      InvokeTaskReactionImpl.JiBX_module_marshalAttr_2_0(inst, ctx);
      ctx.closeStartContent();
      InvokeTaskReactionImpl.JiBX_module_marshal_2_0(inst, ctx);
      ctx.endTag(0, "invoke-task");
      ictx.popNamespaces();
   }
   
   public final boolean isExtension(String uri) {
      // True for the concrete class or the ReactionImpl base name, so this marshaller can be used
      // wherever either mapping is named.
      return uri.equals("com.raldaro.wcf.core.module.flow.impl.InvokeTaskReactionImpl")
          || uri.equals("com.raldaro.wcf.core.module.flow.impl.ReactionImpl");
   }
}

/*
 * Maps WindowImpl to and from a JiBX "window" element. Its unmarshaller either fills a
 * caller-supplied window or creates one. It reads attributes at the start tag, then content, then
 * consumes the end tag. Its marshaller writes in the same order, inside a pushed namespace scope.
 */
package com.raldaro.wcf.core.module.view.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_moduleWindowImpl_access implements IUnmarshaller, IMarshaller {

   //~ Methods ....................................................................................................................................

   // implementation of org.jibx.runtime.IUnmarshaller
   public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
      return ctx.isAt(null, "window");
   }

   /**
    * When obj is null, a new WindowImpl comes from its factory helper; otherwise the given object
    * is filled and returned.
    */
   public final Object unmarshal(Object obj, IUnmarshallingContext ctx) throws JiBXException {
      WindowImpl window;
      UnmarshallingContext   ictx = (UnmarshallingContext)ctx;
      if (obj == null) {
         obj = (WindowImpl.JiBX_module_newinstance_2_0(null, ictx));
      }
      window = (WindowImpl)obj;
      ictx.parseToStartTag(null, "window");
      // Attributes must be taken before parsePastStartTag moves the parser into the element's
      // content.
      window = (WindowImpl.JiBX_module_unmarshalAttr_2_0(window, ictx));
      ictx.parsePastStartTag(null, "window");
      window = (WindowImpl.JiBX_module_unmarshal_2_0(window, ictx));
      ictx.parsePastCurrentEndTag(null, "window");
      return window;
   }

   // implementation of org.jibx.runtime.IMarshaller
   public final void marshal(Object obj, IMarshallingContext ctx) throws JiBXException {
      MarshallingContext   mctx = (MarshallingContext)ctx;
      // Each pushNamespaces here is paired with the popNamespaces at the end of marshal.
      mctx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
      WindowImpl window = (WindowImpl)obj;
      // Opens the "window" start tag, leaving it open for attributes. closeStartContent then ends
      // the tag so nested content can follow.
      mctx.startTagAttributes(0, "window");
      WindowImpl.JiBX_module_marshalAttr_2_0(window, mctx);
      mctx.closeStartContent();
      WindowImpl.JiBX_module_marshal_2_0(window, mctx);
      mctx.endTag(0, "window");
      ctx.popNamespaces();
   }

   /**
    * Only the exact WindowImpl class name yields true. Unlike the view mapping, no superclass
    * names are accepted.
    */
   public final boolean isExtension(String className) {
      boolean result;
      if (className.equals("com.raldaro.wcf.core.module.view.impl.WindowImpl")) {
         result = true;
      }
      else {
         result = false;
      }
      return result;
   }
}

/*
 * Reads and writes a ViewImpl as a JiBX "view" element. Unmarshalling fills either a given
 * ViewImpl or a new one, reading attributes before content. Marshalling mirrors that order. Both
 * directions hand the field work to ViewImpl's static JiBX helpers.
 */
package com.raldaro.wcf.core.module.view.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_moduleViewImpl_access implements IUnmarshaller, IMarshaller {

   //~ Methods ....................................................................................................................................

   // implementation of org.jibx.runtime.IUnmarshaller
   public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
      return ctx.isAt(null, "view");
   }

   /**
    * Reuses obj when the caller supplies one, so an existing ViewImpl can be filled in place;
    * otherwise a fresh one comes from ViewImpl's factory helper.
    */
   public final Object unmarshal(Object obj, IUnmarshallingContext ctx) throws JiBXException {
      ViewImpl view;
      UnmarshallingContext   ictx = (UnmarshallingContext)ctx;
      if (obj == null) {
         obj = (ViewImpl.JiBX_module_newinstance_8_0(null, ictx));
      }
      view = (ViewImpl)obj;
      ictx.parseToStartTag(null, "view");
      // Attributes are read while the parser sits on the start tag. Past that tag, only child
      // content remains to be read.
      view = (ViewImpl.JiBX_module_unmarshalAttr_8_0(view, ictx));
      ictx.parsePastStartTag(null, "view");
      view = (ViewImpl.JiBX_module_unmarshal_8_0(view, ictx));
      ictx.parsePastCurrentEndTag(null, "view");
      return view;
   }

   // implementation of org.jibx.runtime.IMarshaller
   public final void marshal(Object obj, IMarshallingContext ctx) throws JiBXException {
      MarshallingContext   mctx = (MarshallingContext)ctx;
      // Pushes the namespaces of the module binding factory for the element's duration. They are
      // popped once the end tag is written.
      mctx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
      ViewImpl view = (ViewImpl)obj;
      // Opens the start tag without closing it, so the attribute helper can append attributes.
      // closeStartContent then ends the tag before child content is written.
      mctx.startTagAttributes(0, "view");
      ViewImpl.JiBX_module_marshalAttr_8_0(view, mctx);
      mctx.closeStartContent();
      ViewImpl.JiBX_module_marshal_8_0(view, mctx);
      mctx.endTag(0, "view");
      ctx.popNamespaces();
   }

   /**
    * Returns true only for ViewImpl, AbstractView or BaseEntity, compared by exact class name. Any
    * other name gives false.
    */
   public final boolean isExtension(String className) {
      boolean result;
      if (className.equals("com.raldaro.wcf.core.module.view.impl.ViewImpl") || className.equals("com.raldaro.wcf.core.module.view.impl" +
            ".AbstractView") || className.equals("com.raldaro.wcf.core.module.base.BaseEntity")) {
         result = true;
      }
      else {
         result = false;
      }
      return result;
   }
}

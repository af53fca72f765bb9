/*
 * Converts a RichTextTemplateRuntimeValueImpl to and from a rich-text-rv element with no
 * namespace. The element name used here differs from the class name, so a search for the tag must
 * use rich-text-rv. Reading and writing both follow the start tag, attributes, body, end tag order
 * through static helpers on the class.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

public class JiBX_stateRichTextTemplateRuntimeValueImpl_access implements org.jibx.runtime.IUnmarshaller, org.jibx.runtime.IMarshaller {
   public final boolean isPresent(org.jibx.runtime.IUnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {
      // True only when the parser is at a rich-text-rv start tag with no namespace.
      return ctx.isAt(null, "rich-text-rv"); // $NON-NLS-1$
   }

   public final Object unmarshal(Object obj, org.jibx.runtime.IUnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {
      if(obj == null) {
         // Only a null obj triggers creation through the factory helper, and a supplied instance
         // is reused.
         obj = RichTextTemplateRuntimeValueImpl.JiBX_configTypes_newinstance_4_0(null, (org.jibx.runtime.impl.UnmarshallingContext)ctx);
      }
      RichTextTemplateRuntimeValueImpl rv = (RichTextTemplateRuntimeValueImpl)obj;
      ((org.jibx.runtime.impl.UnmarshallingContext)ctx).parseToStartTag(null, "rich-text-rv"); // $NON-NLS-1$
      rv = RichTextTemplateRuntimeValueImpl.JiBX_configTypes_unmarshalAttr_4_0(rv, (org.jibx.runtime.impl.UnmarshallingContext)ctx);
      ((org.jibx.runtime.impl.UnmarshallingContext)ctx).parsePastStartTag(null, "rich-text-rv"); // $NON-NLS-1$
      // Content is read after the start tag is passed, and the end tag is then consumed, so the
      // parser ends up just past this element.
      rv = RichTextTemplateRuntimeValueImpl.JiBX_configTypes_unmarshal_4_0(rv, (org.jibx.runtime.impl.UnmarshallingContext)ctx);
      ((org.jibx.runtime.impl.UnmarshallingContext)ctx).parsePastCurrentEndTag(null, "rich-text-rv"); // $NON-NLS-1$
      return rv;
   }

   public final void marshal(Object obj, org.jibx.runtime.IMarshallingContext ctx) throws org.jibx.runtime.JiBXException {
      // The push is matched by the popNamespaces call at the end of the method, so the element is
      // written under this namespace table only.
      ctx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_stateFactory"); // $NON-NLS-1$
      RichTextTemplateRuntimeValueImpl rv = (RichTextTemplateRuntimeValueImpl)obj;
      ((org.jibx.runtime.impl.MarshallingContext)ctx).startTagAttributes(0, "rich-text-rv"); // $NON-NLS-1$
      RichTextTemplateRuntimeValueImpl.JiBX_module_marshalAttr_4_0(rv, (org.jibx.runtime.impl.MarshallingContext)ctx);
      ((org.jibx.runtime.impl.MarshallingContext)ctx).closeStartContent();
      RichTextTemplateRuntimeValueImpl.JiBX_module_marshal_4_0(rv, (org.jibx.runtime.impl.MarshallingContext)ctx);
      ((org.jibx.runtime.impl.MarshallingContext)ctx).endTag(0, "rich-text-rv"); // $NON-NLS-1$
      // If an exception is thrown before this call, it propagates and this pop is skipped, because
      // there is no finally block.
      ctx.popNamespaces();
   }

   public final boolean isExtension(String uri) {
      return (uri.equals("com.raldaro.wcf.core.module.runtimevalue.impl.RichTextTemplateRuntimeValueImpl") || // $NON-NLS-1$
         uri.equals("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue")); // $NON-NLS-1$
   }
}

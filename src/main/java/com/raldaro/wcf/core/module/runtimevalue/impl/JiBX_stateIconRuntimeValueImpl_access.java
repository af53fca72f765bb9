/*
 * Serialises an IconRuntimeValueImpl as an icon-rv element with no namespace and rebuilds it from
 * one. isPresent, unmarshal and marshal share the element name, while the static helpers on
 * IconRuntimeValueImpl read and write the attributes and content between the tag calls.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

public class JiBX_stateIconRuntimeValueImpl_access implements org.jibx.runtime.IUnmarshaller, org.jibx.runtime.IMarshaller {
   public final boolean isPresent(org.jibx.runtime.IUnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {
      // Matches only an icon-rv start tag with no namespace. Any other element name returns false.
      return ctx.isAt(null, "icon-rv"); // $NON-NLS-1$
   }

   public final Object unmarshal(Object obj, org.jibx.runtime.IUnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {
      if(obj == null) {
         obj = IconRuntimeValueImpl.JiBX_configTypes_newinstance_3_0(null, (org.jibx.runtime.impl.UnmarshallingContext)ctx);
      }
      IconRuntimeValueImpl rv = (IconRuntimeValueImpl)obj;
      ((org.jibx.runtime.impl.UnmarshallingContext)ctx).parseToStartTag(null, "icon-rv"); // $NON-NLS-1$
      // This call must come after parseToStartTag and before parsePastStartTag, because attributes
      // are available only while the parser is positioned on the start tag.
      rv = IconRuntimeValueImpl.JiBX_configTypes_unmarshalAttr_3_0(rv, (org.jibx.runtime.impl.UnmarshallingContext)ctx);
      ((org.jibx.runtime.impl.UnmarshallingContext)ctx).parsePastStartTag(null, "icon-rv"); // $NON-NLS-1$
      rv = IconRuntimeValueImpl.JiBX_configTypes_unmarshal_3_0(rv, (org.jibx.runtime.impl.UnmarshallingContext)ctx);
      ((org.jibx.runtime.impl.UnmarshallingContext)ctx).parsePastCurrentEndTag(null, "icon-rv"); // $NON-NLS-1$
      return rv;
   }

   public final void marshal(Object obj, org.jibx.runtime.IMarshallingContext ctx) throws org.jibx.runtime.JiBXException {
      // The push is paired with popNamespaces at the end of the method, so the namespace table is
      // active only while this element is written.
      ctx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_stateFactory"); // $NON-NLS-1$
      IconRuntimeValueImpl rv = (IconRuntimeValueImpl)obj;
      ((org.jibx.runtime.impl.MarshallingContext)ctx).startTagAttributes(0, "icon-rv"); // $NON-NLS-1$
      IconRuntimeValueImpl.JiBX_module_marshalAttr_3_0(rv, (org.jibx.runtime.impl.MarshallingContext)ctx);
      ((org.jibx.runtime.impl.MarshallingContext)ctx).closeStartContent();
      IconRuntimeValueImpl.JiBX_module_marshal_3_0(rv, (org.jibx.runtime.impl.MarshallingContext)ctx);
      ((org.jibx.runtime.impl.MarshallingContext)ctx).endTag(0, "icon-rv"); // $NON-NLS-1$
      ctx.popNamespaces();
   }

   public final boolean isExtension(String uri) {
      // True only for IconRuntimeValueImpl or BaseRuntimeValue. For example, passing the
      // BaseRuntimeValue name gives true, and any other class name gives false.
      return (uri.equals("com.raldaro.wcf.core.module.runtimevalue.impl.IconRuntimeValueImpl") || // $NON-NLS-1$
         uri.equals("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue")); // $NON-NLS-1$
   }
}

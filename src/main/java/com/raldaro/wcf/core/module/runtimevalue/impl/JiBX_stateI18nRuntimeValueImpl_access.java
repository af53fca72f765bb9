/*
 * Converts an I18nRuntimeValueImpl to and from an i18n-rv element with no namespace. unmarshal
 * locates the start tag, reads attributes, reads the body, then consumes the end tag, and marshal
 * writes in the same order inside a pushed namespace table. The per-field work lives in static
 * helpers on I18nRuntimeValueImpl.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

public class JiBX_stateI18nRuntimeValueImpl_access implements org.jibx.runtime.IUnmarshaller, org.jibx.runtime.IMarshaller {
   public final boolean isPresent(org.jibx.runtime.IUnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {
      return ctx.isAt(null, "i18n-rv"); // $NON-NLS-1$
   }

   public final Object unmarshal(Object obj, org.jibx.runtime.IUnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {
      if(obj == null) {
         // When a caller passes in obj, it is reused and not replaced, so the same instance comes
         // back unless a helper returns a different one.
         obj = I18nRuntimeValueImpl.JiBX_configTypes_newinstance_3_0(null, (org.jibx.runtime.impl.UnmarshallingContext)ctx);
      }
      I18nRuntimeValueImpl rv = (I18nRuntimeValueImpl)obj;
      ((org.jibx.runtime.impl.UnmarshallingContext)ctx).parseToStartTag(null, "i18n-rv"); // $NON-NLS-1$
      // Each helper returns the object to carry forward, which is why rv is reassigned here and
      // the call result is not dropped.
      rv = I18nRuntimeValueImpl.JiBX_configTypes_unmarshalAttr_3_0(rv, (org.jibx.runtime.impl.UnmarshallingContext)ctx);
      ((org.jibx.runtime.impl.UnmarshallingContext)ctx).parsePastStartTag(null, "i18n-rv"); // $NON-NLS-1$
      rv = I18nRuntimeValueImpl.JiBX_configTypes_unmarshal_3_0(rv, (org.jibx.runtime.impl.UnmarshallingContext)ctx);
      ((org.jibx.runtime.impl.UnmarshallingContext)ctx).parsePastCurrentEndTag(null, "i18n-rv"); // $NON-NLS-1$
      return rv;
   }

   public final void marshal(Object obj, org.jibx.runtime.IMarshallingContext ctx) throws org.jibx.runtime.JiBXException {
      ctx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_stateFactory"); // $NON-NLS-1$
      I18nRuntimeValueImpl rv = (I18nRuntimeValueImpl)obj;
      ((org.jibx.runtime.impl.MarshallingContext)ctx).startTagAttributes(0, "i18n-rv"); // $NON-NLS-1$
      // marshalAttr writes the attributes and marshal writes the body, so the two calls must stay
      // on either side of closeStartContent.
      I18nRuntimeValueImpl.JiBX_module_marshalAttr_3_0(rv, (org.jibx.runtime.impl.MarshallingContext)ctx);
      ((org.jibx.runtime.impl.MarshallingContext)ctx).closeStartContent();
      I18nRuntimeValueImpl.JiBX_module_marshal_3_0(rv, (org.jibx.runtime.impl.MarshallingContext)ctx);
      ((org.jibx.runtime.impl.MarshallingContext)ctx).endTag(0, "i18n-rv"); // $NON-NLS-1$
      ctx.popNamespaces();
   }

   public final boolean isExtension(String uri) {
      return (uri.equals("com.raldaro.wcf.core.module.runtimevalue.impl.I18nRuntimeValueImpl") || // $NON-NLS-1$
         uri.equals("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue")); // $NON-NLS-1$
   }
}

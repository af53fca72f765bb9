/*
 * Reads and writes a NullRuntimeValue as a null-rv element with no namespace. Unlike its siblings
 * it carries attributes only: unmarshal reads the attributes and goes straight to the end tag, and
 * marshal closes the start tag as an empty element.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

public class JiBX_stateNullRuntimeValue_access implements org.jibx.runtime.IUnmarshaller, org.jibx.runtime.IMarshaller {
   public final boolean isPresent(org.jibx.runtime.IUnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {
      return ctx.isAt(null, "null-rv"); // $NON-NLS-1$
   }

   public final Object unmarshal(Object obj, org.jibx.runtime.IUnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {
      if(obj == null) {
         obj = NullRuntimeValue.JiBX_configTypes_newinstance_2_0(null, (org.jibx.runtime.impl.UnmarshallingContext)ctx);
      }
      NullRuntimeValue rv = (NullRuntimeValue)obj;
      ((org.jibx.runtime.impl.UnmarshallingContext)ctx).parseToStartTag(null, "null-rv"); // $NON-NLS-1$
      // No body helper is called between the start and end tags, so only attribute data reaches
      // the object.
      rv = NullRuntimeValue.JiBX_configTypes_unmarshalAttr_2_0(rv, (org.jibx.runtime.impl.UnmarshallingContext)ctx);
      ((org.jibx.runtime.impl.UnmarshallingContext)ctx).parsePastStartTag(null, "null-rv"); // $NON-NLS-1$
      ((org.jibx.runtime.impl.UnmarshallingContext)ctx).parsePastCurrentEndTag(null, "null-rv"); // $NON-NLS-1$
      return rv;
   }

   public final void marshal(Object obj, org.jibx.runtime.IMarshallingContext ctx) throws org.jibx.runtime.JiBXException {
      ctx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_stateFactory"); // $NON-NLS-1$
      NullRuntimeValue rv = (NullRuntimeValue)obj;
      ((org.jibx.runtime.impl.MarshallingContext)ctx).startTagAttributes(0, "null-rv"); // $NON-NLS-1$
      NullRuntimeValue.JiBX_module_marshalAttr_2_0(rv, (org.jibx.runtime.impl.MarshallingContext)ctx);
      ((org.jibx.runtime.impl.MarshallingContext)ctx).closeStartEmpty();
      ctx.popNamespaces();
   }

   public final boolean isExtension(String uri) {
      // True only for NullRuntimeValue or BaseRuntimeValue. Any other name returns false.
      return (uri.equals("com.raldaro.wcf.core.module.runtimevalue.impl.NullRuntimeValue") || // $NON-NLS-1$
         uri.equals("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue")); // $NON-NLS-1$
   }
}

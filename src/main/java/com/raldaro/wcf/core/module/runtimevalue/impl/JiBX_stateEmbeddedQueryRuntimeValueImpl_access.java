/*
 * Reads and writes an EmbeddedQueryRuntimeValueImpl as an embedded-query-rv element with no
 * namespace, handing all field work to static helpers on that class. Callers check isPresent
 * before calling unmarshal, and both directions walk the start tag, attributes, body and end tag
 * in that order.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

public class JiBX_stateEmbeddedQueryRuntimeValueImpl_access implements org.jibx.runtime.IUnmarshaller, org.jibx.runtime.IMarshaller {
   public final boolean isPresent(org.jibx.runtime.IUnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {
      return ctx.isAt(null, "embedded-query-rv"); // $NON-NLS-1$
   }

   public final Object unmarshal(Object obj, org.jibx.runtime.IUnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {
      if(obj == null) {
         // A null obj gets a fresh instance from the class's factory helper, and a non-null obj is
         // filled in place. A context that is not the concrete UnmarshallingContext type fails
         // these casts with ClassCastException.
         obj = EmbeddedQueryRuntimeValueImpl.JiBX_configTypes_newinstance_2_0(null, (org.jibx.runtime.impl.UnmarshallingContext)ctx);
      }
      EmbeddedQueryRuntimeValueImpl rv = (EmbeddedQueryRuntimeValueImpl)obj;
      ((org.jibx.runtime.impl.UnmarshallingContext)ctx).parseToStartTag(null, "embedded-query-rv"); // $NON-NLS-1$
      // Attributes can be read only while the parser sits on the start tag, so this call stays
      // between parseToStartTag and parsePastStartTag. The returned object replaces rv.
      rv = EmbeddedQueryRuntimeValueImpl.JiBX_configTypes_unmarshalAttr_2_0(rv, (org.jibx.runtime.impl.UnmarshallingContext)ctx);
      ((org.jibx.runtime.impl.UnmarshallingContext)ctx).parsePastStartTag(null, "embedded-query-rv"); // $NON-NLS-1$
      rv = EmbeddedQueryRuntimeValueImpl.JiBX_configTypes_unmarshal_2_0(rv, (org.jibx.runtime.impl.UnmarshallingContext)ctx);
      ((org.jibx.runtime.impl.UnmarshallingContext)ctx).parsePastCurrentEndTag(null, "embedded-query-rv"); // $NON-NLS-1$
      return rv;
   }

   public final void marshal(Object obj, org.jibx.runtime.IMarshallingContext ctx) throws org.jibx.runtime.JiBXException {
      // The namespace table is pushed before the start tag and popped after the end tag, so the
      // whole element uses it and the caller's table is restored afterwards.
      ctx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_stateFactory"); // $NON-NLS-1$
      EmbeddedQueryRuntimeValueImpl rv = (EmbeddedQueryRuntimeValueImpl)obj;
      ((org.jibx.runtime.impl.MarshallingContext)ctx).startTagAttributes(0, "embedded-query-rv"); // $NON-NLS-1$
      EmbeddedQueryRuntimeValueImpl.JiBX_module_marshalAttr_2_0(rv, (org.jibx.runtime.impl.MarshallingContext)ctx);
      ((org.jibx.runtime.impl.MarshallingContext)ctx).closeStartContent();
      EmbeddedQueryRuntimeValueImpl.JiBX_module_marshal_2_0(rv, (org.jibx.runtime.impl.MarshallingContext)ctx);
      ((org.jibx.runtime.impl.MarshallingContext)ctx).endTag(0, "embedded-query-rv"); // $NON-NLS-1$
      ctx.popNamespaces();
   }

   public final boolean isExtension(String uri) {
      return (uri.equals("com.raldaro.wcf.core.module.runtimevalue.impl.EmbeddedQueryRuntimeValueImpl") || // $NON-NLS-1$
         uri.equals("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue")); // $NON-NLS-1$
   }
}

/*
 * Maps a FunctionRuntimeValueImpl to and from a function-rv element with no namespace, in the same
 * shape as the other runtime value handlers in this package. isPresent tests the parser position,
 * and unmarshal and marshal pass attributes and body to static helpers on
 * FunctionRuntimeValueImpl.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

public class JiBX_stateFunctionRuntimeValueImpl_access implements org.jibx.runtime.IUnmarshaller, org.jibx.runtime.IMarshaller {
   public final boolean isPresent(org.jibx.runtime.IUnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {
      // True only when the parser is at a function-rv start tag with no namespace, since the URI
      // passed is null.
      return ctx.isAt(null, "function-rv"); // $NON-NLS-1$
   }

   public final Object unmarshal(Object obj, org.jibx.runtime.IUnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {
      if(obj == null) {
         obj = FunctionRuntimeValueImpl.JiBX_configTypes_newinstance_3_0(null, (org.jibx.runtime.impl.UnmarshallingContext)ctx);
      }
      FunctionRuntimeValueImpl rv = (FunctionRuntimeValueImpl)obj;
      ((org.jibx.runtime.impl.UnmarshallingContext)ctx).parseToStartTag(null, "function-rv"); // $NON-NLS-1$
      rv = FunctionRuntimeValueImpl.JiBX_configTypes_unmarshalAttr_3_0(rv, (org.jibx.runtime.impl.UnmarshallingContext)ctx);
      ((org.jibx.runtime.impl.UnmarshallingContext)ctx).parsePastStartTag(null, "function-rv"); // $NON-NLS-1$
      // Body content is read only after parsePastStartTag, and parsePastCurrentEndTag then
      // consumes the closing tag so that the caller resumes after this element.
      rv = FunctionRuntimeValueImpl.JiBX_configTypes_unmarshal_3_0(rv, (org.jibx.runtime.impl.UnmarshallingContext)ctx);
      ((org.jibx.runtime.impl.UnmarshallingContext)ctx).parsePastCurrentEndTag(null, "function-rv"); // $NON-NLS-1$
      return rv;
   }

   public final void marshal(Object obj, org.jibx.runtime.IMarshallingContext ctx) throws org.jibx.runtime.JiBXException {
      ctx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_stateFactory"); // $NON-NLS-1$
      FunctionRuntimeValueImpl rv = (FunctionRuntimeValueImpl)obj;
      ((org.jibx.runtime.impl.MarshallingContext)ctx).startTagAttributes(0, "function-rv"); // $NON-NLS-1$
      // Attributes must be written before closeStartContent, because once the start tag is closed
      // the output goes into the element body.
      FunctionRuntimeValueImpl.JiBX_module_marshalAttr_3_0(rv, (org.jibx.runtime.impl.MarshallingContext)ctx);
      ((org.jibx.runtime.impl.MarshallingContext)ctx).closeStartContent();
      FunctionRuntimeValueImpl.JiBX_module_marshal_3_0(rv, (org.jibx.runtime.impl.MarshallingContext)ctx);
      ((org.jibx.runtime.impl.MarshallingContext)ctx).endTag(0, "function-rv"); // $NON-NLS-1$
      ctx.popNamespaces();
   }

   public final boolean isExtension(String uri) {
      // Returns true only for the two names listed, FunctionRuntimeValueImpl or BaseRuntimeValue,
      // and false for any other name. A null argument throws NullPointerException from equals.
      return (uri.equals("com.raldaro.wcf.core.module.runtimevalue.impl.FunctionRuntimeValueImpl") || // $NON-NLS-1$
         uri.equals("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue")); // $NON-NLS-1$
   }
}

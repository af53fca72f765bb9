/*
 * Handles a ListRuntimeValueImpl as a list-rv element with no namespace, for both reading and
 * writing. Tag handling stays in this class, and attributes and body are delegated to static
 * helpers on ListRuntimeValueImpl in the order start tag, attributes, body, end tag.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

public class JiBX_stateListRuntimeValueImpl_access implements org.jibx.runtime.IUnmarshaller, org.jibx.runtime.IMarshaller {
   public final boolean isPresent(org.jibx.runtime.IUnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {
      return ctx.isAt(null, "list-rv"); // $NON-NLS-1$
   }

   public final Object unmarshal(Object obj, org.jibx.runtime.IUnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {
      if(obj == null) {
         // A fresh instance is created only when no target object is supplied, and otherwise the
         // existing object is filled.
         obj = ListRuntimeValueImpl.JiBX_configTypes_newinstance_2_0(null, (org.jibx.runtime.impl.UnmarshallingContext)ctx);
      }
      ListRuntimeValueImpl rv = (ListRuntimeValueImpl)obj;
      ((org.jibx.runtime.impl.UnmarshallingContext)ctx).parseToStartTag(null, "list-rv"); // $NON-NLS-1$
      rv = ListRuntimeValueImpl.JiBX_configTypes_unmarshalAttr_2_0(rv, (org.jibx.runtime.impl.UnmarshallingContext)ctx);
      ((org.jibx.runtime.impl.UnmarshallingContext)ctx).parsePastStartTag(null, "list-rv"); // $NON-NLS-1$
      // The body is read after the start tag is passed. parsePastCurrentEndTag then consumes the
      // matching end tag so that the parser sits after list-rv when this method returns.
      rv = ListRuntimeValueImpl.JiBX_configTypes_unmarshal_2_0(rv, (org.jibx.runtime.impl.UnmarshallingContext)ctx);
      ((org.jibx.runtime.impl.UnmarshallingContext)ctx).parsePastCurrentEndTag(null, "list-rv"); // $NON-NLS-1$
      return rv;
   }

   public final void marshal(Object obj, org.jibx.runtime.IMarshallingContext ctx) throws org.jibx.runtime.JiBXException {
      ctx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_stateFactory"); // $NON-NLS-1$
      ListRuntimeValueImpl rv = (ListRuntimeValueImpl)obj;
      ((org.jibx.runtime.impl.MarshallingContext)ctx).startTagAttributes(0, "list-rv"); // $NON-NLS-1$
      ListRuntimeValueImpl.JiBX_module_marshalAttr_2_0(rv, (org.jibx.runtime.impl.MarshallingContext)ctx);
      ((org.jibx.runtime.impl.MarshallingContext)ctx).closeStartContent();
      // Body output must follow closeStartContent and precede endTag, so that the content lands
      // between the opening and closing list-rv tags.
      ListRuntimeValueImpl.JiBX_module_marshal_2_0(rv, (org.jibx.runtime.impl.MarshallingContext)ctx);
      ((org.jibx.runtime.impl.MarshallingContext)ctx).endTag(0, "list-rv"); // $NON-NLS-1$
      ctx.popNamespaces();
   }

   public final boolean isExtension(String uri) {
      // Returns true for ListRuntimeValueImpl or BaseRuntimeValue and false for any other name. A
      // null name throws NullPointerException.
      return (uri.equals("com.raldaro.wcf.core.module.runtimevalue.impl.ListRuntimeValueImpl") || // $NON-NLS-1$
         uri.equals("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue")); // $NON-NLS-1$
   }
}

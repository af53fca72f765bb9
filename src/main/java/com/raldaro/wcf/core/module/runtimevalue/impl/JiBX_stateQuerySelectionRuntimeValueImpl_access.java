/*
 * Maps a QuerySelectionRuntimeValueImpl to and from a query-selection-rv element with no
 * namespace. unmarshal and marshal fix the order of tag, attribute and body steps and leave the
 * field contents to static helpers on QuerySelectionRuntimeValueImpl, and isPresent lets a caller
 * test the parser position before unmarshal runs.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

public class JiBX_stateQuerySelectionRuntimeValueImpl_access implements org.jibx.runtime.IUnmarshaller, org.jibx.runtime.IMarshaller {
   public final boolean isPresent(org.jibx.runtime.IUnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {
      return ctx.isAt(null, "query-selection-rv"); // $NON-NLS-1$
   }

   public final Object unmarshal(Object obj, org.jibx.runtime.IUnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {
      if(obj == null) {
         // A null obj is replaced by a new instance from the class's factory helper, and a
         // supplied object is filled in place. Both paths cast the context to the concrete
         // UnmarshallingContext.
         obj = QuerySelectionRuntimeValueImpl.JiBX_configTypes_newinstance_3_0(null, (org.jibx.runtime.impl.UnmarshallingContext)ctx);
      }
      QuerySelectionRuntimeValueImpl rv = (QuerySelectionRuntimeValueImpl)obj;
      ((org.jibx.runtime.impl.UnmarshallingContext)ctx).parseToStartTag(null, "query-selection-rv"); // $NON-NLS-1$
      // Attributes are read while the parser is still on the start tag, so this call must precede
      // parsePastStartTag. The returned object replaces rv.
      rv = QuerySelectionRuntimeValueImpl.JiBX_configTypes_unmarshalAttr_3_0(rv, (org.jibx.runtime.impl.UnmarshallingContext)ctx);
      ((org.jibx.runtime.impl.UnmarshallingContext)ctx).parsePastStartTag(null, "query-selection-rv"); // $NON-NLS-1$
      rv = QuerySelectionRuntimeValueImpl.JiBX_configTypes_unmarshal_3_0(rv, (org.jibx.runtime.impl.UnmarshallingContext)ctx);
      ((org.jibx.runtime.impl.UnmarshallingContext)ctx).parsePastCurrentEndTag(null, "query-selection-rv"); // $NON-NLS-1$
      return rv;
   }

   public final void marshal(Object obj, org.jibx.runtime.IMarshallingContext ctx) throws org.jibx.runtime.JiBXException {
      // The namespace table pushed here is removed by popNamespaces after the end tag, so the
      // caller's namespace state is unchanged once the method returns.
      ctx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_stateFactory"); // $NON-NLS-1$
      QuerySelectionRuntimeValueImpl rv = (QuerySelectionRuntimeValueImpl)obj;
      ((org.jibx.runtime.impl.MarshallingContext)ctx).startTagAttributes(0, "query-selection-rv"); // $NON-NLS-1$
      QuerySelectionRuntimeValueImpl.JiBX_module_marshalAttr_3_0(rv, (org.jibx.runtime.impl.MarshallingContext)ctx);
      ((org.jibx.runtime.impl.MarshallingContext)ctx).closeStartContent();
      // The body is written only after closeStartContent has closed the start tag.
      QuerySelectionRuntimeValueImpl.JiBX_module_marshal_3_0(rv, (org.jibx.runtime.impl.MarshallingContext)ctx);
      ((org.jibx.runtime.impl.MarshallingContext)ctx).endTag(0, "query-selection-rv"); // $NON-NLS-1$
      ctx.popNamespaces();
   }

   public final boolean isExtension(String uri) {
      // Returns true only for QuerySelectionRuntimeValueImpl or BaseRuntimeValue. A null argument
      // throws NullPointerException from equals.
      return (uri.equals("com.raldaro.wcf.core.module.runtimevalue.impl.QuerySelectionRuntimeValueImpl") || // $NON-NLS-1$
         uri.equals("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue")); // $NON-NLS-1$
   }
}

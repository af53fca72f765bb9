/*
 * Binds QuerySelectionRuntimeValueImpl to the "query-selection-rv" XML element: calls to the JiBX
 * runtime's parser and writer handle the element's tags, and static hooks on
 * QuerySelectionRuntimeValueImpl handle its attributes and children in between.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_reportQuerySelectionRuntimeValueImpl_access implements IUnmarshaller,IMarshaller {
  public final boolean isExtension(String mapping) {
    // The BaseRuntimeValue name is accepted too, so a lookup for the base mapping can resolve to
    // this handler.
    return ((mapping.equals("com.raldaro.wcf.core.module.runtimevalue.impl.QuerySelectionRuntimeValueImpl") || mapping.equals("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue")));
  }
  public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
    return ctx.isAt(null,"query-selection-rv");
  }
  public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
    UnmarshallingContext ctx = (UnmarshallingContext)ictx;
    QuerySelectionRuntimeValueImpl newobj = (QuerySelectionRuntimeValueImpl)obj;
    QuerySelectionRuntimeValueImpl inst = (QuerySelectionRuntimeValueImpl)newobj;
    if (newobj == null) {
        // The object is created through the type's own instance hook only when the caller passes
        // null.
        newobj = inst = (QuerySelectionRuntimeValueImpl)QuerySelectionRuntimeValueImpl.JiBX_configTypes_newinstance_3_0(inst, ctx);
    }
    ctx.parseToStartTag(null,"query-selection-rv");
    inst = QuerySelectionRuntimeValueImpl.JiBX_configTypes_unmarshalAttr_3_0(inst, ctx);
    // Moves past the start tag once the attributes are read, so the content hook starts inside the
    // element.
    ctx.parsePastStartTag(null,"query-selection-rv");
    inst = QuerySelectionRuntimeValueImpl.JiBX_configTypes_unmarshal_3_0(inst, ctx);
    ctx.parsePastCurrentEndTag(null,"query-selection-rv");
    return inst;
  }
  public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
    ictx.pushNamespaces("com.raldaro.wcf.core.util.JiBX_reportFactory");
    MarshallingContext ctx = (MarshallingContext)ictx;
    QuerySelectionRuntimeValueImpl inst = (QuerySelectionRuntimeValueImpl)obj;
    // Opens the start tag and leaves it open so the attribute hook can add attributes to it.
    ctx.startTagAttributes(0,"query-selection-rv");
    QuerySelectionRuntimeValueImpl.JiBX_module_marshalAttr_3_0(inst, ctx);
    ctx.closeStartContent();
    QuerySelectionRuntimeValueImpl.JiBX_module_marshal_3_0(inst, ctx);
    ctx.endTag(0,"query-selection-rv");
    ctx.popNamespaces();
  }
}

/*
 * Turns a query-selection-rv XML element into a QuerySelectionRuntimeValueImpl. isPresent tells
 * whether the parser is at that element. unmarshal takes a given object or makes one via
 * JiBX_configTypes_newinstance_3_0. It then fills the object from the start tag's attributes and
 * from the element's content before passing the end tag.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_configTypesQuerySelectionRuntimeValueImpl_access implements IUnmarshaller
{
  
  public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
    return ictx.isAt(null, "query-selection-rv");
  }
  
  public final Object unmarshal(Object obj, IUnmarshallingContext _jibx_param_ctx) throws JiBXException {
    QuerySelectionRuntimeValueImpl instance;
    if(obj == null)
      instance = QuerySelectionRuntimeValueImpl.JiBX_configTypes_newinstance_3_0((QuerySelectionRuntimeValueImpl) obj, (UnmarshallingContext)_jibx_param_ctx);
    else
      instance = (QuerySelectionRuntimeValueImpl) obj;
    //expected element: query-selection-rv;
    ((UnmarshallingContext)_jibx_param_ctx).parseToStartTag(null, "query-selection-rv");
    instance = QuerySelectionRuntimeValueImpl.JiBX_configTypes_unmarshalAttr_3_0(instance, (UnmarshallingContext)_jibx_param_ctx);
    ((UnmarshallingContext)_jibx_param_ctx).parsePastStartTag(null, "query-selection-rv");
    // Called after the start tag and before the end tag, so it sees only what lies inside
    // query-selection-rv.
    instance = QuerySelectionRuntimeValueImpl.JiBX_configTypes_unmarshal_3_0(instance, (UnmarshallingContext)_jibx_param_ctx);
    ((UnmarshallingContext)_jibx_param_ctx).parsePastCurrentEndTag(null, "query-selection-rv");
    return instance;
  }
  
}

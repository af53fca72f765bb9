/*
 * Maps a data-object-rv XML element onto a DataObjectRuntimeValueImpl for JiBX: isPresent reports
 * whether the parser is at that element, and unmarshal creates or reuses the object, applies the
 * start tag's attributes and goes straight to the end tag, reading no child content.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_configTypesDataObjectRuntimeValueImpl_access implements IUnmarshaller
{
  
  public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
    return ictx.isAt(null, "data-object-rv");
  }
  
  /**
   * The context is cast to UnmarshallingContext on each call, so any other IUnmarshallingContext
   * implementation ends in ClassCastException.
   */
  public final Object unmarshal(Object obj, IUnmarshallingContext _jibx_param_ctx) throws JiBXException {
    DataObjectRuntimeValueImpl instance;
    if(obj == null)
      instance = DataObjectRuntimeValueImpl.JiBX_configTypes_newinstance_2_0((DataObjectRuntimeValueImpl) obj, (UnmarshallingContext)_jibx_param_ctx);
    else
      instance = (DataObjectRuntimeValueImpl) obj;
    //expected element: data-object-rv;
    ((UnmarshallingContext)_jibx_param_ctx).parseToStartTag(null, "data-object-rv");
    // Attributes are only reachable before parsePastStartTag moves on, so this order must hold.
    instance = DataObjectRuntimeValueImpl.JiBX_configTypes_unmarshalAttr_2_0(instance, (UnmarshallingContext)_jibx_param_ctx);
    ((UnmarshallingContext)_jibx_param_ctx).parsePastStartTag(null, "data-object-rv");
    ((UnmarshallingContext)_jibx_param_ctx).parsePastCurrentEndTag(null, "data-object-rv");
    return instance;
  }
  
}

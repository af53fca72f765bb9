/*
 * Unmarshals a list-rv XML element into a ListRuntimeValueImpl. isPresent lets a caller test for
 * list-rv before committing to it. unmarshal obtains the target and applies the start-tag
 * attributes, then hands the inner content to JiBX_configTypes_unmarshal_2_0 and steps past the
 * end tag.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_configTypesListRuntimeValueImpl_access implements IUnmarshaller
{
  
  public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
    return ictx.isAt(null, "list-rv");
  }
  
  public final Object unmarshal(Object obj, IUnmarshallingContext _jibx_param_ctx) throws JiBXException {
    ListRuntimeValueImpl instance;
    if(obj == null)
      instance = ListRuntimeValueImpl.JiBX_configTypes_newinstance_2_0((ListRuntimeValueImpl) obj, (UnmarshallingContext)_jibx_param_ctx);
    else
      instance = (ListRuntimeValueImpl) obj;
    //expected element: list-rv;
    ((UnmarshallingContext)_jibx_param_ctx).parseToStartTag(null, "list-rv");
    instance = ListRuntimeValueImpl.JiBX_configTypes_unmarshalAttr_2_0(instance, (UnmarshallingContext)_jibx_param_ctx);
    ((UnmarshallingContext)_jibx_param_ctx).parsePastStartTag(null, "list-rv");
    // Each helper returns an instance, and the last one assigned is what the method returns, so
    // the reassignment must be kept.
    instance = ListRuntimeValueImpl.JiBX_configTypes_unmarshal_2_0(instance, (UnmarshallingContext)_jibx_param_ctx);
    ((UnmarshallingContext)_jibx_param_ctx).parsePastCurrentEndTag(null, "list-rv");
    return instance;
  }
  
}

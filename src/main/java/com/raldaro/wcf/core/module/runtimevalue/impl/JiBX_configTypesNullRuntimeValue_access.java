/*
 * Reads a null-rv XML element into a NullRuntimeValue. isPresent checks for that element.
 * unmarshal creates or reuses the object, applies the start tag's attributes and moves directly
 * past the end tag, so no child content is read.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_configTypesNullRuntimeValue_access implements IUnmarshaller
{
  
  public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
    return ictx.isAt(null, "null-rv");
  }
  
  public final Object unmarshal(Object obj, IUnmarshallingContext _jibx_param_ctx) throws JiBXException {
    NullRuntimeValue instance;
    if(obj == null)
      instance = NullRuntimeValue.JiBX_configTypes_newinstance_2_0((NullRuntimeValue) obj, (UnmarshallingContext)_jibx_param_ctx);
    else
      instance = (NullRuntimeValue) obj;
    //expected element: null-rv;
    ((UnmarshallingContext)_jibx_param_ctx).parseToStartTag(null, "null-rv");
    // Runs before parsePastStartTag so the attributes on the start tag are still available.
    instance = NullRuntimeValue.JiBX_configTypes_unmarshalAttr_2_0(instance, (UnmarshallingContext)_jibx_param_ctx);
    ((UnmarshallingContext)_jibx_param_ctx).parsePastStartTag(null, "null-rv");
    ((UnmarshallingContext)_jibx_param_ctx).parsePastCurrentEndTag(null, "null-rv");
    return instance;
  }
  
}

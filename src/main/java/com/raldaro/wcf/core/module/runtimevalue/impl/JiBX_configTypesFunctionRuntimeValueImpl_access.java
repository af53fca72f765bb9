/*
 * Reads a function-rv XML element into a FunctionRuntimeValueImpl under the JiBX IUnmarshaller
 * contract. isPresent tells a caller whether the parser is at that element. unmarshal fills a new
 * or given object first from the start tag's attributes and then from the element's content, and
 * it ends past the end tag.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_configTypesFunctionRuntimeValueImpl_access implements IUnmarshaller
{
  
  public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
    return ictx.isAt(null, "function-rv");
  }
  
  public final Object unmarshal(Object obj, IUnmarshallingContext _jibx_param_ctx) throws JiBXException {
    FunctionRuntimeValueImpl instance;
    // Only a null obj leads to JiBX_configTypes_newinstance_3_0. A non-null obj must be a
    // FunctionRuntimeValueImpl, or the cast throws ClassCastException.
    if(obj == null)
      instance = FunctionRuntimeValueImpl.JiBX_configTypes_newinstance_3_0((FunctionRuntimeValueImpl) obj, (UnmarshallingContext)_jibx_param_ctx);
    else
      instance = (FunctionRuntimeValueImpl) obj;
    //expected element: function-rv;
    ((UnmarshallingContext)_jibx_param_ctx).parseToStartTag(null, "function-rv");
    instance = FunctionRuntimeValueImpl.JiBX_configTypes_unmarshalAttr_3_0(instance, (UnmarshallingContext)_jibx_param_ctx);
    ((UnmarshallingContext)_jibx_param_ctx).parsePastStartTag(null, "function-rv");
    instance = FunctionRuntimeValueImpl.JiBX_configTypes_unmarshal_3_0(instance, (UnmarshallingContext)_jibx_param_ctx);
    ((UnmarshallingContext)_jibx_param_ctx).parsePastCurrentEndTag(null, "function-rv");
    return instance;
  }
  
}

/*
 * Reads a string-rv XML element into a StringRuntimeValueImpl. isPresent reports whether the
 * parser is on string-rv. unmarshal creates or reuses the object and applies the attributes while
 * the start tag is current, then reads the element's content and finishes past its end tag.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_configTypesStringRuntimeValueImpl_access implements IUnmarshaller
{
  
  public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
    return ictx.isAt(null, "string-rv");
  }
  
  /**
   * The context must be an UnmarshallingContext, since every parsing step casts it to that class.
   */
  public final Object unmarshal(Object obj, IUnmarshallingContext _jibx_param_ctx) throws JiBXException {
    StringRuntimeValueImpl instance;
    if(obj == null)
      instance = StringRuntimeValueImpl.JiBX_configTypes_newinstance_3_0((StringRuntimeValueImpl) obj, (UnmarshallingContext)_jibx_param_ctx);
    else
      instance = (StringRuntimeValueImpl) obj;
    //expected element: string-rv;
    ((UnmarshallingContext)_jibx_param_ctx).parseToStartTag(null, "string-rv");
    instance = StringRuntimeValueImpl.JiBX_configTypes_unmarshalAttr_3_0(instance, (UnmarshallingContext)_jibx_param_ctx);
    ((UnmarshallingContext)_jibx_param_ctx).parsePastStartTag(null, "string-rv");
    instance = StringRuntimeValueImpl.JiBX_configTypes_unmarshal_3_0(instance, (UnmarshallingContext)_jibx_param_ctx);
    ((UnmarshallingContext)_jibx_param_ctx).parsePastCurrentEndTag(null, "string-rv");
    return instance;
  }
  
}

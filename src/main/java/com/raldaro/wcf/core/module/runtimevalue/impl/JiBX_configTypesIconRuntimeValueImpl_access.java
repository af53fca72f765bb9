/*
 * Converts an icon-rv XML element into an IconRuntimeValueImpl. isPresent reports whether the
 * parser is at icon-rv. unmarshal then positions on its start tag, applies the attributes, reads
 * what lies between the tags and consumes the end tag, returning the filled object.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_configTypesIconRuntimeValueImpl_access implements IUnmarshaller
{
  
  public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
    return ictx.isAt(null, "icon-rv");
  }
  
  public final Object unmarshal(Object obj, IUnmarshallingContext _jibx_param_ctx) throws JiBXException {
    IconRuntimeValueImpl instance;
    if(obj == null)
      instance = IconRuntimeValueImpl.JiBX_configTypes_newinstance_3_0((IconRuntimeValueImpl) obj, (UnmarshallingContext)_jibx_param_ctx);
    else
      instance = (IconRuntimeValueImpl) obj;
    //expected element: icon-rv;
    ((UnmarshallingContext)_jibx_param_ctx).parseToStartTag(null, "icon-rv");
    // Must come before parsePastStartTag, since the attributes belong to the start tag the parser
    // is still on.
    instance = IconRuntimeValueImpl.JiBX_configTypes_unmarshalAttr_3_0(instance, (UnmarshallingContext)_jibx_param_ctx);
    ((UnmarshallingContext)_jibx_param_ctx).parsePastStartTag(null, "icon-rv");
    instance = IconRuntimeValueImpl.JiBX_configTypes_unmarshal_3_0(instance, (UnmarshallingContext)_jibx_param_ctx);
    ((UnmarshallingContext)_jibx_param_ctx).parsePastCurrentEndTag(null, "icon-rv");
    return instance;
  }
  
}

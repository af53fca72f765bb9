/*
 * Unmarshals a theme-rv XML element into a ThemeRuntimeValueImpl. isPresent checks for that
 * element. unmarshal obtains a new or supplied object, applies the start tag's attributes and
 * steps over the end tag, so content between the tags is not read.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_configTypesThemeRuntimeValueImpl_access implements IUnmarshaller
{
  
  public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
    return ictx.isAt(null, "theme-rv");
  }
  
  public final Object unmarshal(Object obj, IUnmarshallingContext _jibx_param_ctx) throws JiBXException {
    ThemeRuntimeValueImpl instance;
    if(obj == null)
      instance = ThemeRuntimeValueImpl.JiBX_configTypes_newinstance_2_0((ThemeRuntimeValueImpl) obj, (UnmarshallingContext)_jibx_param_ctx);
    else
      instance = (ThemeRuntimeValueImpl) obj;
    //expected element: theme-rv;
    ((UnmarshallingContext)_jibx_param_ctx).parseToStartTag(null, "theme-rv");
    // Must come before parsePastStartTag, which moves the parser off the tag whose attributes are
    // read here.
    instance = ThemeRuntimeValueImpl.JiBX_configTypes_unmarshalAttr_2_0(instance, (UnmarshallingContext)_jibx_param_ctx);
    ((UnmarshallingContext)_jibx_param_ctx).parsePastStartTag(null, "theme-rv");
    ((UnmarshallingContext)_jibx_param_ctx).parsePastCurrentEndTag(null, "theme-rv");
    return instance;
  }
  
}

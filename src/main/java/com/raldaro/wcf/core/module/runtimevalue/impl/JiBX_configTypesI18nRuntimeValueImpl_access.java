/*
 * Builds an I18nRuntimeValueImpl from an i18n-rv XML element. isPresent checks the parser's
 * position against that element name, passing a null namespace. unmarshal reuses or creates the
 * object, reads the start tag's attributes and then the inner content, and leaves the parser just
 * past the end tag.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_configTypesI18nRuntimeValueImpl_access implements IUnmarshaller
{
  
  public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
    return ictx.isAt(null, "i18n-rv");
  }
  
  public final Object unmarshal(Object obj, IUnmarshallingContext _jibx_param_ctx) throws JiBXException {
    I18nRuntimeValueImpl instance;
    if(obj == null)
      instance = I18nRuntimeValueImpl.JiBX_configTypes_newinstance_3_0((I18nRuntimeValueImpl) obj, (UnmarshallingContext)_jibx_param_ctx);
    else
      instance = (I18nRuntimeValueImpl) obj;
    //expected element: i18n-rv;
    ((UnmarshallingContext)_jibx_param_ctx).parseToStartTag(null, "i18n-rv");
    instance = I18nRuntimeValueImpl.JiBX_configTypes_unmarshalAttr_3_0(instance, (UnmarshallingContext)_jibx_param_ctx);
    ((UnmarshallingContext)_jibx_param_ctx).parsePastStartTag(null, "i18n-rv");
    // Reading the content here, between parsePastStartTag and parsePastCurrentEndTag, keeps the
    // end tag for the final step.
    instance = I18nRuntimeValueImpl.JiBX_configTypes_unmarshal_3_0(instance, (UnmarshallingContext)_jibx_param_ctx);
    ((UnmarshallingContext)_jibx_param_ctx).parsePastCurrentEndTag(null, "i18n-rv");
    return instance;
  }
  
}

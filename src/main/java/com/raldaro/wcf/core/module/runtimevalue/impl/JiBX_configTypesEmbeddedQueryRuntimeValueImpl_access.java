/*
 * Unmarshals an embedded-query-rv XML element into an EmbeddedQueryRuntimeValueImpl. isPresent
 * tests for the element by name, and unmarshal takes the supplied object or makes one. It then
 * reads in three fixed steps: the attributes on the start tag, the content between the tags, and
 * finally the end tag.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_configTypesEmbeddedQueryRuntimeValueImpl_access implements IUnmarshaller
{
  
  public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
    return ictx.isAt(null, "embedded-query-rv");
  }
  
  public final Object unmarshal(Object obj, IUnmarshallingContext _jibx_param_ctx) throws JiBXException {
    EmbeddedQueryRuntimeValueImpl instance;
    if(obj == null)
      instance = EmbeddedQueryRuntimeValueImpl.JiBX_configTypes_newinstance_2_0((EmbeddedQueryRuntimeValueImpl) obj, (UnmarshallingContext)_jibx_param_ctx);
    else
      instance = (EmbeddedQueryRuntimeValueImpl) obj;
    //expected element: embedded-query-rv;
    ((UnmarshallingContext)_jibx_param_ctx).parseToStartTag(null, "embedded-query-rv");
    // Attributes are read first because parsePastStartTag leaves the start tag behind.
    instance = EmbeddedQueryRuntimeValueImpl.JiBX_configTypes_unmarshalAttr_2_0(instance, (UnmarshallingContext)_jibx_param_ctx);
    ((UnmarshallingContext)_jibx_param_ctx).parsePastStartTag(null, "embedded-query-rv");
    // Runs with the parser inside the element, after the start tag and before the end tag, so it
    // consumes the child content.
    instance = EmbeddedQueryRuntimeValueImpl.JiBX_configTypes_unmarshal_2_0(instance, (UnmarshallingContext)_jibx_param_ctx);
    ((UnmarshallingContext)_jibx_param_ctx).parsePastCurrentEndTag(null, "embedded-query-rv");
    return instance;
  }
  
}

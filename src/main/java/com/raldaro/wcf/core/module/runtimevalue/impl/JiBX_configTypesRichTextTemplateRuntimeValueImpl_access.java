/*
 * Maps a rich-text-rv XML element onto a RichTextTemplateRuntimeValueImpl. isPresent checks for
 * the element by name. unmarshal works through it in a fixed order (start tag, attributes, inner
 * content, end tag) and returns the object the helpers hand back.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_configTypesRichTextTemplateRuntimeValueImpl_access implements IUnmarshaller
{
  
  public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
    return ictx.isAt(null, "rich-text-rv");
  }
  
  public final Object unmarshal(Object obj, IUnmarshallingContext _jibx_param_ctx) throws JiBXException {
    RichTextTemplateRuntimeValueImpl instance;
    // A caller-supplied obj is filled instead of a new one. It must be a
    // RichTextTemplateRuntimeValueImpl, or the cast fails.
    if(obj == null)
      instance = RichTextTemplateRuntimeValueImpl.JiBX_configTypes_newinstance_4_0((RichTextTemplateRuntimeValueImpl) obj, (UnmarshallingContext)_jibx_param_ctx);
    else
      instance = (RichTextTemplateRuntimeValueImpl) obj;
    //expected element: rich-text-rv;
    ((UnmarshallingContext)_jibx_param_ctx).parseToStartTag(null, "rich-text-rv");
    instance = RichTextTemplateRuntimeValueImpl.JiBX_configTypes_unmarshalAttr_4_0(instance, (UnmarshallingContext)_jibx_param_ctx);
    ((UnmarshallingContext)_jibx_param_ctx).parsePastStartTag(null, "rich-text-rv");
    // Content is read only after parsePastStartTag has left the start tag.
    instance = RichTextTemplateRuntimeValueImpl.JiBX_configTypes_unmarshal_4_0(instance, (UnmarshallingContext)_jibx_param_ctx);
    ((UnmarshallingContext)_jibx_param_ctx).parsePastCurrentEndTag(null, "rich-text-rv");
    return instance;
  }
  
}

/*
 * Turns a create-data-object XML element into a CreateDataObject: isPresent checks that the parser
 * sits on that element, and unmarshal fills a new or caller-supplied object from the start tag's
 * attributes, then steps past the end tag without reading any content.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_configTypesCreateDataObject_access implements IUnmarshaller
{
  
  public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
    return ictx.isAt(null, "create-data-object");
  }
  
  public final Object unmarshal(Object obj, IUnmarshallingContext _jibx_param_ctx) throws JiBXException {
    CreateDataObject instance;
    // With no target supplied, JiBX_configTypes_newinstance_1_0 provides the object, and the cast
    // passes it null.
    if(obj == null)
      instance = CreateDataObject.JiBX_configTypes_newinstance_1_0((CreateDataObject) obj, (UnmarshallingContext)_jibx_param_ctx);
    else
      instance = (CreateDataObject) obj;
    //expected element: create-data-object;
    ((UnmarshallingContext)_jibx_param_ctx).parseToStartTag(null, "create-data-object");
    // Must run before parsePastStartTag, while the start tag's attributes are still readable.
    instance = CreateDataObject.JiBX_configTypes_unmarshalAttr_1_0(instance, (UnmarshallingContext)_jibx_param_ctx);
    ((UnmarshallingContext)_jibx_param_ctx).parsePastStartTag(null, "create-data-object");
    ((UnmarshallingContext)_jibx_param_ctx).parsePastCurrentEndTag(null, "create-data-object");
    return instance;
  }
  
}

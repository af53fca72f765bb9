package com.raldaro.wcf.core.module.runtimevalue.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * (Accessor class used by JiBX binding code to minimize generated
 * code size.)
 */
public class JiBX_settingsNullRuntimeValue_access
  implements IUnmarshaller,  IMarshaller
{
  
  /**
   * Element name for both directions; isPresent matches only this unqualified name.
   */
  private static final String JiBX_settingsNullRuntimeValue_access_marshalToName_24_0 = "null-rv";

  /**
   * Method to check whether the unmarshalling context is positioned at the start tag
   * of this element.
   * @param ictx unmarshalling context
   * @return <code>true</code> if at the element start tag, <code>false</code> if not
   * @throws JiBXException on error from name matching
   */
  public final boolean isPresent( IUnmarshallingContext ictx) throws JiBXException {
    boolean result;
    result = ictx.isAt( null, JiBX_settingsNullRuntimeValue_access_marshalToName_24_0);
    return result;
  }
  
  /**
   * Method to unmarshal this element, creating a new instance if none is supplied.
   * The element has attributes only, no content.
   * @param obj incoming object instance, or <code>null</code>
   * @param ictx unmarshalling context
   * @return result of unmarshalling
   * @throws JiBXException on error from attribute unmarshalling operation
   */
  public final Object unmarshal( Object obj, IUnmarshallingContext ictx) throws JiBXException {
    NullRuntimeValue result;
    result = (NullRuntimeValue)obj;
    // A supplied instance is reused. Otherwise the factory supplies a new one.
    if (result == null) {
      result =  NullRuntimeValue.JiBX_configTypes_newinstance_2_0( null, (UnmarshallingContext)ictx);
    }
    UnmarshallingContext ctx = (UnmarshallingContext)ictx;
    // Positions on the start tag so the attributes can be read.
    ctx.parseToStartTag( null, JiBX_settingsNullRuntimeValue_access_marshalToName_24_0);
    result =  com.raldaro.wcf.core.module.runtimevalue.impl.NullRuntimeValue.JiBX_configTypes_unmarshalAttr_2_0( result, ctx);
    ctx.parsePastStartTag ( null, JiBX_settingsNullRuntimeValue_access_marshalToName_24_0);
    // There is no content step: only attributes are read before the end tag is consumed.
    ctx.parsePastCurrentEndTag( null, JiBX_settingsNullRuntimeValue_access_marshalToName_24_0);
    
    return result;
  }
  
  /**
   * Method to marshal this element as an empty element with attributes.
   * @param obj object to be marshalled
   * @param ictx marshalling context
   * @throws JiBXException on error from attribute marshalling operation
   */
  public final void marshal( Object obj, IMarshallingContext ictx) throws JiBXException {
    NullRuntimeValue result;
    // Must be popped before returning, so the caller's namespace context is restored.
    ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_settingsFactory");
    MarshallingContext ctx = (MarshallingContext)ictx;
    result = (NullRuntimeValue)obj;
    ctx.startTagAttributes( 0, JiBX_settingsNullRuntimeValue_access_marshalToName_24_0);
    com.raldaro.wcf.core.module.runtimevalue.impl.NullRuntimeValue.JiBX_module_marshalAttr_2_0( result, ctx);
    // Writes a self-closing tag, so no endTag call follows. Adding content would require
    // closeStartContent and endTag instead.
    ctx.closeStartEmpty();
    ictx.popNamespaces();
  }

  public final boolean isExtension(String name) {
    // True only for the exact names NullRuntimeValue and BaseRuntimeValue.
    if (name.equals("com.raldaro.wcf.core.module.runtimevalue.impl.NullRuntimeValue") || name.equals("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue")){
      return true;
    } else {
      return false;
    }
  }
}

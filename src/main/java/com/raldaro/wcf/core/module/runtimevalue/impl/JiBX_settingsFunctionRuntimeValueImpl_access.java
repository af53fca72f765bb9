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
public class JiBX_settingsFunctionRuntimeValueImpl_access
  implements IUnmarshaller,  IMarshaller
{
  
  /**
   * Tag name shared by isPresent, unmarshal and marshal, so all three read and write the same
   * element.
   */
  private static final String JiBX_settingsFunctionRuntimeValueImpl_access_marshalToName_24_0 = "function-rv";

  /**
   * Method to check whether the unmarshalling context is positioned at the start tag
   * of this element.
   * @param ictx unmarshalling context
   * @return <code>true</code> if at the element start tag, <code>false</code> if not
   * @throws JiBXException on error from name matching
   */
  public final boolean isPresent( IUnmarshallingContext ictx) throws JiBXException {
    boolean result;
    result = ictx.isAt( null, JiBX_settingsFunctionRuntimeValueImpl_access_marshalToName_24_0);
    return result;
  }
  
  /**
   * Method to unmarshal this element, creating a new instance if none is supplied.
   * @param obj incoming object instance, or <code>null</code>
   * @param ictx unmarshalling context
   * @return result of unmarshalling
   * @throws JiBXException on error from content unmarshalling operation
   */
  public final Object unmarshal( Object obj, IUnmarshallingContext ictx) throws JiBXException {
    FunctionRuntimeValueImpl result;
    // Throws ClassCastException if the caller passes an instance of another type.
    result = (FunctionRuntimeValueImpl)obj;
    if (result == null) {
      result =  FunctionRuntimeValueImpl.JiBX_configTypes_newinstance_3_0( null, (UnmarshallingContext)ictx);
    }
    UnmarshallingContext ctx = (UnmarshallingContext)ictx;
    // Must run first, because attributes are readable only while positioned on this start tag.
    ctx.parseToStartTag( null, JiBX_settingsFunctionRuntimeValueImpl_access_marshalToName_24_0);
    // The helper's return value replaces result, so the reference it returns is the one the caller
    // gets.
    result =  com.raldaro.wcf.core.module.runtimevalue.impl.FunctionRuntimeValueImpl.JiBX_configTypes_unmarshalAttr_3_0( result, ctx);
    ctx.parsePastStartTag ( null, JiBX_settingsFunctionRuntimeValueImpl_access_marshalToName_24_0);
    result =  com.raldaro.wcf.core.module.runtimevalue.impl.FunctionRuntimeValueImpl.JiBX_configTypes_unmarshal_3_0( result, ctx);
    ctx.parsePastCurrentEndTag ( null, JiBX_settingsFunctionRuntimeValueImpl_access_marshalToName_24_0);
    
    return result;
  }
  
  /**
   * Method to marshal this element.
   * @param obj object to be marshalled
   * @param ictx marshalling context
   * @throws JiBXException on error from content marshalling operation
   */
  public final void marshal( Object obj, IMarshallingContext ictx) throws JiBXException {
    FunctionRuntimeValueImpl result;
    ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_settingsFactory");
    MarshallingContext ctx = (MarshallingContext)ictx;
    result = (FunctionRuntimeValueImpl)obj;
    // Namespace index 0 is the no-namespace entry, matching the null namespace used when reading.
    ctx.startTagAttributes( 0, JiBX_settingsFunctionRuntimeValueImpl_access_marshalToName_24_0);
    com.raldaro.wcf.core.module.runtimevalue.impl.FunctionRuntimeValueImpl.JiBX_module_marshalAttr_3_0( result, ctx);
    // Ends attribute output; content helpers write inside the now-open element.
    ctx.closeStartContent();
    com.raldaro.wcf.core.module.runtimevalue.impl.FunctionRuntimeValueImpl.JiBX_module_marshal_3_0( result, ctx);
    // Must name the same element and namespace index as startTagAttributes, or the output is
    // unbalanced.
    ctx.endTag( 0, JiBX_settingsFunctionRuntimeValueImpl_access_marshalToName_24_0);
    // Balances pushNamespaces above; it is reached only when marshal completes normally.
    ictx.popNamespaces();
  }

  public final boolean isExtension(String name) {
    // True only for the exact names FunctionRuntimeValueImpl and BaseRuntimeValue. name must not
    // be null.
    if (name.equals("com.raldaro.wcf.core.module.runtimevalue.impl.FunctionRuntimeValueImpl") || name.equals("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue")){
      return true;
    } else {
      return false;
    }
  }
}

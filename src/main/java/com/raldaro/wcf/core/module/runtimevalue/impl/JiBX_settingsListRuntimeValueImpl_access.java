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
public class JiBX_settingsListRuntimeValueImpl_access
  implements IUnmarshaller,  IMarshaller
{
  
  /**
   * Shared element name for read and write. Documents using another name fail at parseToStartTag.
   */
  private static final String JiBX_settingsListRuntimeValueImpl_access_marshalToName_24_0 = "list-rv";

  /**
   * Method to check whether the unmarshalling context is positioned at the start tag
   * of this element.
   * @param ictx unmarshalling context
   * @return <code>true</code> if at the element start tag, <code>false</code> if not
   * @throws JiBXException on error from name matching
   */
  public final boolean isPresent( IUnmarshallingContext ictx) throws JiBXException {
    boolean result;
    result = ictx.isAt( null, JiBX_settingsListRuntimeValueImpl_access_marshalToName_24_0);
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
    ListRuntimeValueImpl result;
    result = (ListRuntimeValueImpl)obj;
    // Without a supplied instance, the factory creates one. A supplied one is filled in place.
    if (result == null) {
      result =  ListRuntimeValueImpl.JiBX_configTypes_newinstance_2_0( null, (UnmarshallingContext)ictx);
    }
    UnmarshallingContext ctx = (UnmarshallingContext)ictx;
    // Attributes are read while positioned here, before parsePastStartTag enters the content.
    ctx.parseToStartTag( null, JiBX_settingsListRuntimeValueImpl_access_marshalToName_24_0);
    // Reassigned from the helper's return value, so the caller receives whatever instance it
    // returns.
    result =  com.raldaro.wcf.core.module.runtimevalue.impl.ListRuntimeValueImpl.JiBX_configTypes_unmarshalAttr_2_0( result, ctx);
    ctx.parsePastStartTag ( null, JiBX_settingsListRuntimeValueImpl_access_marshalToName_24_0);
    result =  com.raldaro.wcf.core.module.runtimevalue.impl.ListRuntimeValueImpl.JiBX_configTypes_unmarshal_2_0( result, ctx);
    // Consumes the end tag, leaving the parser after list-rv.
    ctx.parsePastCurrentEndTag ( null, JiBX_settingsListRuntimeValueImpl_access_marshalToName_24_0);
    
    return result;
  }
  
  /**
   * Method to marshal this element.
   * @param obj object to be marshalled
   * @param ictx marshalling context
   * @throws JiBXException on error from content marshalling operation
   */
  public final void marshal( Object obj, IMarshallingContext ictx) throws JiBXException {
    ListRuntimeValueImpl result;
    // Balanced by popNamespaces at the end. Removing either call leaves the namespace stack
    // unbalanced for the caller.
    ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_settingsFactory");
    MarshallingContext ctx = (MarshallingContext)ictx;
    result = (ListRuntimeValueImpl)obj;
    ctx.startTagAttributes( 0, JiBX_settingsListRuntimeValueImpl_access_marshalToName_24_0);
    com.raldaro.wcf.core.module.runtimevalue.impl.ListRuntimeValueImpl.JiBX_module_marshalAttr_2_0( result, ctx);
    // All attributes must precede this call, because the start tag is closed here.
    ctx.closeStartContent();
    com.raldaro.wcf.core.module.runtimevalue.impl.ListRuntimeValueImpl.JiBX_module_marshal_2_0( result, ctx);
    ctx.endTag( 0, JiBX_settingsListRuntimeValueImpl_access_marshalToName_24_0);
    ictx.popNamespaces();
  }

  public final boolean isExtension(String name) {
    // Matches only the two exact class names given. A null name throws NullPointerException.
    if (name.equals("com.raldaro.wcf.core.module.runtimevalue.impl.ListRuntimeValueImpl") || name.equals("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue")){
      return true;
    } else {
      return false;
    }
  }
}

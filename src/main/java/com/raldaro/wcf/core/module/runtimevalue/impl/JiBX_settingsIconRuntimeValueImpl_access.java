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
public class JiBX_settingsIconRuntimeValueImpl_access
  implements IUnmarshaller,  IMarshaller
{
  
  /**
   * Single source for the icon-rv tag name used in matching, parsing and writing.
   */
  private static final String JiBX_settingsIconRuntimeValueImpl_access_marshalToName_24_0 = "icon-rv";

  /**
   * Method to check whether the unmarshalling context is positioned at the start tag
   * of this element.
   * @param ictx unmarshalling context
   * @return <code>true</code> if at the element start tag, <code>false</code> if not
   * @throws JiBXException on error from name matching
   */
  public final boolean isPresent( IUnmarshallingContext ictx) throws JiBXException {
    boolean result;
    result = ictx.isAt( null, JiBX_settingsIconRuntimeValueImpl_access_marshalToName_24_0);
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
    IconRuntimeValueImpl result;
    result = (IconRuntimeValueImpl)obj;
    // Reuses the caller's instance when one is given. A different type throws ClassCastException
    // at the cast above.
    if (result == null) {
      result =  IconRuntimeValueImpl.JiBX_configTypes_newinstance_3_0( null, (UnmarshallingContext)ictx);
    }
    UnmarshallingContext ctx = (UnmarshallingContext)ictx;
    // Attribute reading below requires the parser to be on this start tag first.
    ctx.parseToStartTag( null, JiBX_settingsIconRuntimeValueImpl_access_marshalToName_24_0);
    result =  com.raldaro.wcf.core.module.runtimevalue.impl.IconRuntimeValueImpl.JiBX_configTypes_unmarshalAttr_3_0( result, ctx);
    ctx.parsePastStartTag ( null, JiBX_settingsIconRuntimeValueImpl_access_marshalToName_24_0);
    // Content is read only after parsePastStartTag has left the attribute position.
    result =  com.raldaro.wcf.core.module.runtimevalue.impl.IconRuntimeValueImpl.JiBX_configTypes_unmarshal_3_0( result, ctx);
    // Consumes icon-rv's end tag, so the next read starts after the element.
    ctx.parsePastCurrentEndTag ( null, JiBX_settingsIconRuntimeValueImpl_access_marshalToName_24_0);
    
    return result;
  }
  
  /**
   * Method to marshal this element.
   * @param obj object to be marshalled
   * @param ictx marshalling context
   * @throws JiBXException on error from content marshalling operation
   */
  public final void marshal( Object obj, IMarshallingContext ictx) throws JiBXException {
    IconRuntimeValueImpl result;
    // Pushed for the duration of this element and popped at the end. The two calls must stay
    // paired.
    ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_settingsFactory");
    MarshallingContext ctx = (MarshallingContext)ictx;
    result = (IconRuntimeValueImpl)obj;
    // Namespace index 0 keeps the tag unqualified, matching the null namespace used on read.
    ctx.startTagAttributes( 0, JiBX_settingsIconRuntimeValueImpl_access_marshalToName_24_0);
    com.raldaro.wcf.core.module.runtimevalue.impl.IconRuntimeValueImpl.JiBX_module_marshalAttr_3_0( result, ctx);
    // The start tag is closed here, so all attributes must come before this call.
    ctx.closeStartContent();
    com.raldaro.wcf.core.module.runtimevalue.impl.IconRuntimeValueImpl.JiBX_module_marshal_3_0( result, ctx);
    ctx.endTag( 0, JiBX_settingsIconRuntimeValueImpl_access_marshalToName_24_0);
    ictx.popNamespaces();
  }

  public final boolean isExtension(String name) {
    // Exact-name check against ListRuntimeValueImpl's sibling types is not done: only
    // IconRuntimeValueImpl and BaseRuntimeValue match.
    if (name.equals("com.raldaro.wcf.core.module.runtimevalue.impl.IconRuntimeValueImpl") || name.equals("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue")){
      return true;
    } else {
      return false;
    }
  }
}

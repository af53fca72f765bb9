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
public class JiBX_settingsI18nRuntimeValueImpl_access
  implements IUnmarshaller,  IMarshaller
{
  
  /**
   * Element name shared by the read and write paths. Changing it alters the XML format both ways.
   */
  private static final String JiBX_settingsI18nRuntimeValueImpl_access_marshalToName_24_0 = "i18n-rv";

  /**
   * Method to check whether the unmarshalling context is positioned at the start tag
   * of this element.
   * @param ictx unmarshalling context
   * @return <code>true</code> if at the element start tag, <code>false</code> if not
   * @throws JiBXException on error from name matching
   */
  public final boolean isPresent( IUnmarshallingContext ictx) throws JiBXException {
    boolean result;
    result = ictx.isAt( null, JiBX_settingsI18nRuntimeValueImpl_access_marshalToName_24_0);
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
    I18nRuntimeValueImpl result;
    result = (I18nRuntimeValueImpl)obj;
    // A non-null obj is reused and populated. A null one gets a new instance from the class
    // factory.
    if (result == null) {
      result =  I18nRuntimeValueImpl.JiBX_configTypes_newinstance_3_0( null, (UnmarshallingContext)ictx);
    }
    UnmarshallingContext ctx = (UnmarshallingContext)ictx;
    // Positions on the start tag so the attribute helper below can read i18n-rv's attributes.
    ctx.parseToStartTag( null, JiBX_settingsI18nRuntimeValueImpl_access_marshalToName_24_0);
    result =  com.raldaro.wcf.core.module.runtimevalue.impl.I18nRuntimeValueImpl.JiBX_configTypes_unmarshalAttr_3_0( result, ctx);
    // Moves into the element body. Attributes are no longer readable after this.
    ctx.parsePastStartTag ( null, JiBX_settingsI18nRuntimeValueImpl_access_marshalToName_24_0);
    result =  com.raldaro.wcf.core.module.runtimevalue.impl.I18nRuntimeValueImpl.JiBX_configTypes_unmarshal_3_0( result, ctx);
    // Leaves the parser just past this element for the caller.
    ctx.parsePastCurrentEndTag ( null, JiBX_settingsI18nRuntimeValueImpl_access_marshalToName_24_0);
    
    return result;
  }
  
  /**
   * Method to marshal this element.
   * @param obj object to be marshalled
   * @param ictx marshalling context
   * @throws JiBXException on error from content marshalling operation
   */
  public final void marshal( Object obj, IMarshallingContext ictx) throws JiBXException {
    I18nRuntimeValueImpl result;
    // Paired with popNamespaces at the end, so the caller's namespace context comes back
    // unchanged.
    ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_settingsFactory");
    MarshallingContext ctx = (MarshallingContext)ictx;
    result = (I18nRuntimeValueImpl)obj;
    ctx.startTagAttributes( 0, JiBX_settingsI18nRuntimeValueImpl_access_marshalToName_24_0);
    com.raldaro.wcf.core.module.runtimevalue.impl.I18nRuntimeValueImpl.JiBX_module_marshalAttr_3_0( result, ctx);
    // Every attribute must be written before this point, because the start tag is closed here.
    ctx.closeStartContent();
    com.raldaro.wcf.core.module.runtimevalue.impl.I18nRuntimeValueImpl.JiBX_module_marshal_3_0( result, ctx);
    ctx.endTag( 0, JiBX_settingsI18nRuntimeValueImpl_access_marshalToName_24_0);
    ictx.popNamespaces();
  }

  public final boolean isExtension(String name) {
    // Compares exact fully-qualified names; subclasses of either type return false.
    if (name.equals("com.raldaro.wcf.core.module.runtimevalue.impl.I18nRuntimeValueImpl") || name.equals("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue")){
      return true;
    } else {
      return false;
    }
  }
}

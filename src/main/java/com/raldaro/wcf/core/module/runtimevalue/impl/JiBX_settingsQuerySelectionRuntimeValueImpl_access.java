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
public class JiBX_settingsQuerySelectionRuntimeValueImpl_access
  implements IUnmarshaller,  IMarshaller
{
  
  /**
   * Tag name shared by isPresent, unmarshal and marshal. Changing it breaks reading of existing
   * documents.
   */
  private static final String JiBX_settingsQuerySelectionRuntimeValueImpl_access_marshalToName_24_0 = "query-selection-rv";

  /**
   * Method to check whether the unmarshalling context is positioned at the start tag
   * of this element.
   * @param ictx unmarshalling context
   * @return <code>true</code> if at the element start tag, <code>false</code> if not
   * @throws JiBXException on error from name matching
   */
  public final boolean isPresent( IUnmarshallingContext ictx) throws JiBXException {
    boolean result;
    result = ictx.isAt( null, JiBX_settingsQuerySelectionRuntimeValueImpl_access_marshalToName_24_0);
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
    QuerySelectionRuntimeValueImpl result;
    result = (QuerySelectionRuntimeValueImpl)obj;
    // Only when obj is null is a new instance made. Otherwise the given one is populated and
    // returned.
    if (result == null) {
      result =  QuerySelectionRuntimeValueImpl.JiBX_configTypes_newinstance_3_0( null, (UnmarshallingContext)ictx);
    }
    UnmarshallingContext ctx = (UnmarshallingContext)ictx;
    // Must precede the attribute helper, which reads from the current start tag.
    ctx.parseToStartTag( null, JiBX_settingsQuerySelectionRuntimeValueImpl_access_marshalToName_24_0);
    // The helper's return value is kept, so the caller gets the instance it returns.
    result =  com.raldaro.wcf.core.module.runtimevalue.impl.QuerySelectionRuntimeValueImpl.JiBX_configTypes_unmarshalAttr_3_0( result, ctx);
    // After this, the parser is inside the element and attributes are no longer available.
    ctx.parsePastStartTag ( null, JiBX_settingsQuerySelectionRuntimeValueImpl_access_marshalToName_24_0);
    result =  com.raldaro.wcf.core.module.runtimevalue.impl.QuerySelectionRuntimeValueImpl.JiBX_configTypes_unmarshal_3_0( result, ctx);
    // Consumes query-selection-rv's end tag, so the caller continues after it.
    ctx.parsePastCurrentEndTag ( null, JiBX_settingsQuerySelectionRuntimeValueImpl_access_marshalToName_24_0);
    
    return result;
  }
  
  /**
   * Method to marshal this element.
   * @param obj object to be marshalled
   * @param ictx marshalling context
   * @throws JiBXException on error from content marshalling operation
   */
  public final void marshal( Object obj, IMarshallingContext ictx) throws JiBXException {
    QuerySelectionRuntimeValueImpl result;
    // The push must be paired with the pop at the end to keep the namespace stack balanced for
    // enclosing elements.
    ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_settingsFactory");
    MarshallingContext ctx = (MarshallingContext)ictx;
    result = (QuerySelectionRuntimeValueImpl)obj;
    // Namespace index 0 writes the tag unqualified, matching the null namespace checked when
    // reading.
    ctx.startTagAttributes( 0, JiBX_settingsQuerySelectionRuntimeValueImpl_access_marshalToName_24_0);
    com.raldaro.wcf.core.module.runtimevalue.impl.QuerySelectionRuntimeValueImpl.JiBX_module_marshalAttr_3_0( result, ctx);
    // Closes the start tag, so every attribute must be written before this call.
    ctx.closeStartContent();
    com.raldaro.wcf.core.module.runtimevalue.impl.QuerySelectionRuntimeValueImpl.JiBX_module_marshal_3_0( result, ctx);
    ctx.endTag( 0, JiBX_settingsQuerySelectionRuntimeValueImpl_access_marshalToName_24_0);
    ictx.popNamespaces();
  }

  public final boolean isExtension(String name) {
    // Exact-name comparison only; subclasses of either listed type are not matched.
    if (name.equals("com.raldaro.wcf.core.module.runtimevalue.impl.QuerySelectionRuntimeValueImpl") || name.equals("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue")){
      return true;
    } else {
      return false;
    }
  }
}

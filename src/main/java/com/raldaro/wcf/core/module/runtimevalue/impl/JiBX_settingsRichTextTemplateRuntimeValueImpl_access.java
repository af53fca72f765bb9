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
public class JiBX_settingsRichTextTemplateRuntimeValueImpl_access
  implements IUnmarshaller,  IMarshaller
{
  
  /**
   * Element name shared by all three methods. Reading expects exactly the name marshal writes.
   */
  private static final String JiBX_settingsRichTextTemplateRuntimeValueImpl_access_marshalToName_24_0 = "rich-text-rv";

  /**
   * Method to check whether the unmarshalling context is positioned at the start tag
   * of this element.
   * @param ictx unmarshalling context
   * @return <code>true</code> if at the element start tag, <code>false</code> if not
   * @throws JiBXException on error from name matching
   */
  public final boolean isPresent( IUnmarshallingContext ictx) throws JiBXException {
    boolean result;
    result = ictx.isAt( null, JiBX_settingsRichTextTemplateRuntimeValueImpl_access_marshalToName_24_0);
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
    RichTextTemplateRuntimeValueImpl result;
    result = (RichTextTemplateRuntimeValueImpl)obj;
    // Creates a new instance only when obj is null. A supplied instance of another type fails at
    // the cast above.
    if (result == null) {
      result =  RichTextTemplateRuntimeValueImpl.JiBX_configTypes_newinstance_4_0( null, (UnmarshallingContext)ictx);
    }
    UnmarshallingContext ctx = (UnmarshallingContext)ictx;
    // Attributes are read while positioned on this start tag, so this call must come before the
    // attribute helper.
    ctx.parseToStartTag( null, JiBX_settingsRichTextTemplateRuntimeValueImpl_access_marshalToName_24_0);
    // Reassigned from the helper's return value, so the returned reference is what unmarshal hands
    // back.
    result =  com.raldaro.wcf.core.module.runtimevalue.impl.RichTextTemplateRuntimeValueImpl.JiBX_configTypes_unmarshalAttr_4_0( result, ctx);
    // Steps into the element body. From here on, only content can be read.
    ctx.parsePastStartTag ( null, JiBX_settingsRichTextTemplateRuntimeValueImpl_access_marshalToName_24_0);
    result =  com.raldaro.wcf.core.module.runtimevalue.impl.RichTextTemplateRuntimeValueImpl.JiBX_configTypes_unmarshal_4_0( result, ctx);
    // Consumes the end tag, leaving the parser after rich-text-rv.
    ctx.parsePastCurrentEndTag ( null, JiBX_settingsRichTextTemplateRuntimeValueImpl_access_marshalToName_24_0);
    
    return result;
  }
  
  /**
   * Method to marshal this element.
   * @param obj object to be marshalled
   * @param ictx marshalling context
   * @throws JiBXException on error from content marshalling operation
   */
  public final void marshal( Object obj, IMarshallingContext ictx) throws JiBXException {
    RichTextTemplateRuntimeValueImpl result;
    // Paired with popNamespaces at the end. Both must remain so enclosing elements see their own
    // namespace table.
    ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_settingsFactory");
    MarshallingContext ctx = (MarshallingContext)ictx;
    result = (RichTextTemplateRuntimeValueImpl)obj;
    ctx.startTagAttributes( 0, JiBX_settingsRichTextTemplateRuntimeValueImpl_access_marshalToName_24_0);
    com.raldaro.wcf.core.module.runtimevalue.impl.RichTextTemplateRuntimeValueImpl.JiBX_module_marshalAttr_4_0( result, ctx);
    // All attributes must already be written, because this closes the start tag.
    ctx.closeStartContent();
    com.raldaro.wcf.core.module.runtimevalue.impl.RichTextTemplateRuntimeValueImpl.JiBX_module_marshal_4_0( result, ctx);
    // Must use the same namespace index and name as startTagAttributes.
    ctx.endTag( 0, JiBX_settingsRichTextTemplateRuntimeValueImpl_access_marshalToName_24_0);
    ictx.popNamespaces();
  }

  public final boolean isExtension(String name) {
    // Returns true only for the exact names RichTextTemplateRuntimeValueImpl and BaseRuntimeValue.
    // name must not be null.
    if (name.equals("com.raldaro.wcf.core.module.runtimevalue.impl.RichTextTemplateRuntimeValueImpl") || name.equals("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue")){
      return true;
    } else {
      return false;
    }
  }
}

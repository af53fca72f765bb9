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
public class JiBX_settingsEmbeddedQueryRuntimeValueImpl_access
  implements IUnmarshaller,  IMarshaller
{
  
  /**
   * Element name used for both reading and writing. Renaming it makes documents written under the
   * old name unreadable here.
   */
  private static final String JiBX_settingsEmbeddedQueryRuntimeValueImpl_access_marshalToName_22_0 = "embedded-query-rv";

  /**
   * Method to check whether the unmarshalling context is positioned at the start tag
   * of this element.
   * @param ictx unmarshalling context
   * @return <code>true</code> if at the element start tag, <code>false</code> if not
   * @throws JiBXException on error from name matching
   */
  public final boolean isPresent( IUnmarshallingContext ictx) throws JiBXException {
    boolean result;
    // The null namespace means only an unqualified embedded-query-rv start tag matches, which is
    // the form marshal writes.
    result = ictx.isAt( null, JiBX_settingsEmbeddedQueryRuntimeValueImpl_access_marshalToName_22_0);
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
    EmbeddedQueryRuntimeValueImpl result;
    result = (EmbeddedQueryRuntimeValueImpl)obj;
    // A supplied instance is filled in place. Only when none is given does the class's factory
    // create one.
    if (result == null) {
      result =  EmbeddedQueryRuntimeValueImpl.JiBX_configTypes_newinstance_2_0( null, (UnmarshallingContext)ictx);
    }
    UnmarshallingContext ctx = (UnmarshallingContext)ictx;
    ctx.parseToStartTag( null, JiBX_settingsEmbeddedQueryRuntimeValueImpl_access_marshalToName_22_0);
    // Attributes can only be read while the parser sits on the start tag, so this must come before
    // parsePastStartTag.
    result =  com.raldaro.wcf.core.module.runtimevalue.impl.EmbeddedQueryRuntimeValueImpl.JiBX_configTypes_unmarshalAttr_2_0( result, ctx);
    ctx.parsePastStartTag ( null, JiBX_settingsEmbeddedQueryRuntimeValueImpl_access_marshalToName_22_0);
    result =  com.raldaro.wcf.core.module.runtimevalue.impl.EmbeddedQueryRuntimeValueImpl.JiBX_configTypes_unmarshal_2_0( result, ctx);
    // Consumes the closing tag, so the caller resumes at whatever follows this element.
    ctx.parsePastCurrentEndTag ( null, JiBX_settingsEmbeddedQueryRuntimeValueImpl_access_marshalToName_22_0);
    
    return result;
  }
  
  /**
   * Method to marshal this element.
   * @param obj object to be marshalled
   * @param ictx marshalling context
   * @throws JiBXException on error from content marshalling operation
   */
  public final void marshal( Object obj, IMarshallingContext ictx) throws JiBXException {
    EmbeddedQueryRuntimeValueImpl result;
    // The push here and the pop at the end must stay paired, so the enclosing element's namespace
    // table is restored.
    ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_settingsFactory");
    MarshallingContext ctx = (MarshallingContext)ictx;
    result = (EmbeddedQueryRuntimeValueImpl)obj;
    ctx.startTagAttributes( 0, JiBX_settingsEmbeddedQueryRuntimeValueImpl_access_marshalToName_22_0);
    com.raldaro.wcf.core.module.runtimevalue.impl.EmbeddedQueryRuntimeValueImpl.JiBX_module_marshalAttr_2_0( result, ctx);
    // Closes the start tag, so every attribute must already be written.
    ctx.closeStartContent();
    com.raldaro.wcf.core.module.runtimevalue.impl.EmbeddedQueryRuntimeValueImpl.JiBX_module_marshal_2_0( result, ctx);
    ctx.endTag( 0, JiBX_settingsEmbeddedQueryRuntimeValueImpl_access_marshalToName_22_0);
    ictx.popNamespaces();
  }

  public final boolean isExtension(String name) {
    // Matches exact names only: this class and BaseRuntimeValue, not their subclasses. A null name
    // throws NullPointerException.
    if (name.equals("com.raldaro.wcf.core.module.runtimevalue.impl.EmbeddedQueryRuntimeValueImpl") || name.equals("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue")){
      return true;
    } else {
      return false;
    }
  }
}

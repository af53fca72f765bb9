/*
 * Reads and writes a ThemeRuntimeValueImpl as an empty "theme-rv" element whose data is held only
 * in attributes. unmarshal reuses or creates the instance, reads the attributes, then steps past
 * both the start tag and the end tag without reading a body. marshal writes the attributes and
 * closes the tag as empty, so the two directions agree on the same attribute-only shape.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_settingsThemeRuntimeValueImpl_access
 implements IUnmarshaller,IMarshaller {
    
    /**
     * True whenever the parser is at a "theme-rv" start tag, in any namespace handling that a null
     * namespace argument implies.
     */
    public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
        return ictx.isAt(null, "theme-rv");
    }
    
    public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
        
        // Reuses a caller-supplied instance when one is passed; otherwise the class's factory
        // method supplies a fresh one.
        ThemeRuntimeValueImpl inst = (obj!=null ? (ThemeRuntimeValueImpl)obj :
         ThemeRuntimeValueImpl.JiBX_configTypes_newinstance_2_0(null, (UnmarshallingContext)ictx));
         ((UnmarshallingContext)ictx).parseToStartTag(null, "theme-rv");
         // No content-unmarshal call sits between the start tag and the end tag, so only attribute
         // data reaches the instance.
         inst = ThemeRuntimeValueImpl.JiBX_configTypes_unmarshalAttr_2_0(inst, (UnmarshallingContext)ictx);
         ((UnmarshallingContext)ictx).parsePastStartTag(null, "theme-rv");
         ((UnmarshallingContext)ictx).parsePastCurrentEndTag(null, "theme-rv");
        return inst;
    }
    
    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        
      ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_settingsFactory");        ThemeRuntimeValueImpl inst = (ThemeRuntimeValueImpl)obj;
        ((MarshallingContext)ictx).startTagAttributes(0, "theme-rv");
        ThemeRuntimeValueImpl.JiBX_module_marshalAttr_2_0(inst, (MarshallingContext)ictx);
        ((MarshallingContext)ictx).closeStartEmpty();
        ictx.popNamespaces();
    }
    
    /**
     * Accepting the BaseRuntimeValue name lets this marshaller pass the base mapping's extension
     * check.
     */
    public final boolean isExtension(String mapname) {
        return mapname.equals("com.raldaro.wcf.core.module.runtimevalue.impl.ThemeRuntimeValueImpl") ||
         mapname.equals("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue");
    }
    
}

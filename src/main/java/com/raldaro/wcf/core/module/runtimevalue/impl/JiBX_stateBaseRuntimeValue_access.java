/*
 * Dispatches the abstract BaseRuntimeValue mapping to the mappings of its concrete runtime value
 * types. Presence checks and unmarshalling probe thirteen subtype unmarshallers by class name in a
 * fixed order, and the first one that recognises the current element reads it. When an existing
 * object is passed in, only the base attributes are read instead. For writing, baseMarshal looks
 * up the marshaller for the object's runtime class and requires it to declare itself an extension
 * of BaseRuntimeValue before handing the object over.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import org.jibx.runtime.IAbstractMarshaller;
import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_stateBaseRuntimeValue_access
 implements IUnmarshaller,IMarshaller,IAbstractMarshaller {
    
    /**
     * Each subtype unmarshaller is looked up by class name on the context, so every one of the
     * thirteen names must resolve in the binding in use. The || chain stops at the first subtype
     * that says true.
     */
    public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
        return ictx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.ContextRuntimeValueImpl").isPresent(ictx) ||
               ictx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.I18nRuntimeValueImpl").isPresent(ictx) ||
               ictx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.DataObjectRuntimeValueImpl").isPresent(ictx) ||
               ictx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.RichTextTemplateRuntimeValueImpl").isPresent(ictx) ||
               ictx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.StringRuntimeValueImpl").isPresent(ictx) ||
               ictx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.IconRuntimeValueImpl").isPresent(ictx) ||
               ictx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.NullRuntimeValue").isPresent(ictx) ||
               ictx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.ThemeRuntimeValueImpl").isPresent(ictx) ||
               ictx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.QuerySelectionRuntimeValueImpl").isPresent(ictx) ||
               ictx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.ListRuntimeValueImpl").isPresent(ictx) ||
               ictx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.FunctionRuntimeValueImpl").isPresent(ictx) ||
               ictx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.EmbeddedQueryRuntimeValueImpl").isPresent(ictx) ||
               ictx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.CreateDataObjectRuntimeValueImpl").isPresent(ictx);
    }
    
    public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
        
        // With no object supplied, the element decides the type, and the order of the chain sets
        // priority. For example, at a "theme-rv" start tag the theme unmarshaller is chosen once
        // every earlier check in the list answers false; if two subtypes accepted the same element
        // name, the earlier one would win.
        if (obj == null) {
            IUnmarshaller unmarshaller;
            unmarshaller = ictx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.ContextRuntimeValueImpl");
            if (!unmarshaller.isPresent(ictx)) unmarshaller = ictx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.I18nRuntimeValueImpl");
            if (!unmarshaller.isPresent(ictx)) unmarshaller = ictx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.DataObjectRuntimeValueImpl");
            if (!unmarshaller.isPresent(ictx)) unmarshaller = ictx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.RichTextTemplateRuntimeValueImpl");
            if (!unmarshaller.isPresent(ictx)) unmarshaller = ictx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.StringRuntimeValueImpl");
            if (!unmarshaller.isPresent(ictx)) unmarshaller = ictx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.IconRuntimeValueImpl");
            if (!unmarshaller.isPresent(ictx)) unmarshaller = ictx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.NullRuntimeValue");
            if (!unmarshaller.isPresent(ictx)) unmarshaller = ictx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.ThemeRuntimeValueImpl");
            if (!unmarshaller.isPresent(ictx)) unmarshaller = ictx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.QuerySelectionRuntimeValueImpl");
            if (!unmarshaller.isPresent(ictx)) unmarshaller = ictx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.ListRuntimeValueImpl");
            if (!unmarshaller.isPresent(ictx)) unmarshaller = ictx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.FunctionRuntimeValueImpl");
            if (!unmarshaller.isPresent(ictx)) unmarshaller = ictx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.EmbeddedQueryRuntimeValueImpl");
            if (!unmarshaller.isPresent(ictx)) unmarshaller = ictx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.CreateDataObjectRuntimeValueImpl");
            // Reaching this line with isPresent still false means none of the thirteen matched.
            // The message names the element found at the current parser position.
            if (!unmarshaller.isPresent(ictx)) throw new JiBXException("Element " + ((UnmarshallingContext)ictx).currentNameString() + " has no mapping that extends com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue");
            // The chosen subtype unmarshaller receives null, so it creates its own instance and
            // handles the element's start tag, content and end tag itself.
            obj = unmarshaller.unmarshal(null, ictx);
        } else {
            
        // An existing object skips the type probe altogether: only the base-class attributes are
        // read into it, with no subtype content.
        BaseRuntimeValue inst = (BaseRuntimeValue)obj;
        inst = BaseRuntimeValue.JiBX_configTypes_unmarshalAttr_1_0(inst, (UnmarshallingContext)ictx);
         ((UnmarshallingContext)ictx).next();
        obj = inst;
        }
        return obj;
    }
    
    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        
      // Base attributes are written without opening a tag here, so this relies on a start tag the
      // caller has already opened. closeStartContent then leaves that tag open, and no end tag is
      // written.
      ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_stateFactory");        BaseRuntimeValue inst = (BaseRuntimeValue)obj;
        BaseRuntimeValue.JiBX_module_marshalAttr_1_0(inst, (MarshallingContext)ictx);
        ((MarshallingContext)ictx).closeStartContent();
        ictx.popNamespaces();
    }
    
    /**
     * Only the abstract name itself matches, unlike the subtype marshallers, which accept both
     * their own name and this one.
     */
    public final boolean isExtension(String mapname) {
        return mapname.equals("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue");
    }
    
    /**
     * Routes by the object's runtime class name. For example, a ThemeRuntimeValueImpl goes to
     * whatever marshaller is registered under its full class name; when that is the theme-rv
     * marshaller, it accepts the base name and writes the full "theme-rv" element.
     */
    public final void baseMarshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        IMarshaller marshaller = ictx.getMarshaller(obj.getClass().getName());
        // A mapping that does not extend the abstract BaseRuntimeValue mapping is refused here,
        // before anything is written.
        if (!marshaller.isExtension("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue"))
            throw new JiBXException("Mapping for type " + obj.getClass().getName() + " must extend abstract mapping for type com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue");
        // All output for the element comes from the subtype marshaller; this method itself writes
        // nothing.
        marshaller.marshal(obj, ictx);
    }
    
}

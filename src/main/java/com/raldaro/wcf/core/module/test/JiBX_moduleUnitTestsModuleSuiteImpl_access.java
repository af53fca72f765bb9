/*
 * Reads and writes the unit-tests XML element for a ModuleSuiteImpl with the JiBX runtime. This
 * class handles the enclosing tags and namespace setup, and static binding methods on
 * ModuleSuiteImpl handle the element's attributes and child content.
 */
package com.raldaro.wcf.core.module.test;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

// JiBX access binding class for the module unit tests suite.

public class JiBX_moduleUnitTestsModuleSuiteImpl_access implements
        IUnmarshaller,IMarshaller {

    public final boolean isPresent(IUnmarshallingContext ctx)
            throws JiBXException {
        return ctx.isAt(null,"unit-tests");
    }
    
    public final Object unmarshal(Object obj,IUnmarshallingContext ictx)
            throws JiBXException {
        
        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        // A null target gets a fresh suite from the binding's creation method; a supplied object
        // is filled in place.
        ModuleSuiteImpl ml = obj == null ? ModuleSuiteImpl.JiBX_moduleUnitTests_newinstance_1_0((ModuleSuiteImpl) obj,ctx) : (ModuleSuiteImpl)obj;
        
        ctx.parseToStartTag(null,"unit-tests");
        // Attributes belong to the start tag, so they are read before parsePastStartTag moves
        // beyond it.
        ml = ModuleSuiteImpl.JiBX_moduleUnitTests_unmarshalAttr_1_0(ml,ctx);
        ctx.parsePastStartTag(null,"unit-tests");
        
        ml = ModuleSuiteImpl.JiBX_moduleUnitTests_unmarshal_1_0(ml,ctx);
        
        ctx.parsePastCurrentEndTag(null,"unit-tests");
        return ml;
    }
    
    public final void marshal(Object obj,IMarshallingContext ictx)
            throws JiBXException {
        
        MarshallingContext ctx = (MarshallingContext)ictx;
        ctx.pushNamespaces(
                "com.raldaro.wcf.core.module.test.JiBX_moduleUnitTestsFactory");
        
        ModuleSuiteImpl ml = (ModuleSuiteImpl)obj;
        // Opens the start tag in namespace index 0 and declares namespace index 2 on it under the
        // xsi prefix.
        ctx.startTagNamespaces(0,"unit-tests",
                new int[]{ 2 },new String[]{ "xsi" });
        ModuleSuiteImpl.JiBX_moduleUnitTests_marshalAttr_1_0(ml,ctx);
        ctx.closeStartContent();
        
        ModuleSuiteImpl.JiBX_moduleUnitTests_marshal_1_0(ml,ctx);
        
        ctx.endTag(0,"unit-tests");
        ctx.popNamespaces();
    }
    
    public final boolean isExtension(String uri) {
        // True exactly when uri equals the ModuleSuiteImpl class name; a null uri raises
        // NullPointerException.
        return !uri.equals(
                "com.raldaro.wcf.core.module.test.ModuleSuiteImpl")
                ? false : true;
    }
    
}

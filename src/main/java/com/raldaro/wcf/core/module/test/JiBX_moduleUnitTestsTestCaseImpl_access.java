/*
 * Binds a TestCaseImpl to the test XML element with the JiBX runtime. This class handles the start
 * and end tags itself, and static binding methods on TestCaseImpl handle the attributes and nested
 * content.
 */
package com.raldaro.wcf.core.module.test;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

// JiBX access binding class for a unit test case.

public class JiBX_moduleUnitTestsTestCaseImpl_access implements
        IUnmarshaller,IMarshaller {

    /**
     * Tells the runtime whether the parser is currently positioned at a test element.
     */
    public final boolean isPresent(IUnmarshallingContext ctx)
            throws JiBXException {
        return ctx.isAt(null,"test");
    }
    
    public final Object unmarshal(Object obj,IUnmarshallingContext ictx)
            throws JiBXException {
        
        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        TestCaseImpl ml = obj == null ? TestCaseImpl.JiBX_moduleUnitTests_newinstance_2_0((TestCaseImpl) obj,ctx) : (TestCaseImpl)obj;
        
        ctx.parseToStartTag(null,"test");
        // Attributes belong to the start tag, so they are read before the parser moves beyond it.
        ml = TestCaseImpl.JiBX_moduleUnitTests_unmarshalAttr_2_0(ml,ctx);
        ctx.parsePastStartTag(null,"test");
        
        ml = TestCaseImpl.JiBX_moduleUnitTests_unmarshal_2_0(ml,ctx);
        
        // Consumes the closing test tag, so the parser ends just after this element.
        ctx.parsePastCurrentEndTag(null,"test");
        return ml;
    }
    
    public final void marshal(Object obj,IMarshallingContext ictx)
            throws JiBXException {
        
        MarshallingContext ctx = (MarshallingContext)ictx;
        ctx.pushNamespaces(
                "com.raldaro.wcf.core.module.test.JiBX_moduleUnitTestsFactory");
        
        TestCaseImpl ml = (TestCaseImpl)obj;
        ctx.startTagAttributes(0,"test");
        TestCaseImpl.JiBX_moduleUnitTests_marshalAttr_2_0(ml,ctx);
        // Closes the start tag; no attribute can be written after this call.
        ctx.closeStartContent();
        
        TestCaseImpl.JiBX_moduleUnitTests_marshal_2_0(ml,ctx);
        
        ctx.endTag(0,"test");
        ctx.popNamespaces();
    }
    
    public final boolean isExtension(String uri) {
        return !uri.equals(
                "com.raldaro.wcf.core.module.test.TestCaseImpl")
                ? false : true;
    }
    
}

/*
 * Maps I18nRuntimeValueImpl to and from an i18n-rv element for the JiBX runtime. unmarshal and
 * marshal walk the element in the same sequence, attributes first and nested content second.
 * Static helpers on I18nRuntimeValueImpl do the field work. isPresent checks the current parser
 * position against the element name, and isExtension reports the two mapping names this class
 * answers for.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_moduleI18nRuntimeValueImpl_access
 implements IUnmarshaller, IMarshaller
{
    public final boolean isPresent(IUnmarshallingContext ctx)
     throws JiBXException {
        return ctx.isAt( null, "i18n-rv" );
    }

    /**
     * The reference each helper returns is stored back into inst, and the value returned at the
     * end is whatever the last helper produced.
     */
    public final Object unmarshal(Object obj, IUnmarshallingContext ictx)
     throws JiBXException {
        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        I18nRuntimeValueImpl inst;
        if ( obj == null ) {
            inst = I18nRuntimeValueImpl.JiBX_configTypes_newinstance_3_0
                    ( null,ctx );
        } else {
            inst = (I18nRuntimeValueImpl)obj;
        }
        ctx.parseToStartTag( null, "i18n-rv" );
        inst = I18nRuntimeValueImpl.JiBX_configTypes_unmarshalAttr_3_0
                ( inst,ctx );
        ctx.parsePastStartTag( null, "i18n-rv" );
        inst = I18nRuntimeValueImpl.JiBX_configTypes_unmarshal_3_0
                ( inst,ctx );
        ctx.parsePastCurrentEndTag( null, "i18n-rv" );
        return inst;
    }

    public final void marshal(Object obj, IMarshallingContext ictx)
     throws JiBXException {
        // The named binding factory's namespace set is pushed before any tag is written and popped
        // after the end tag, so the element and its children are written under that factory's
        // namespaces.
        ictx.pushNamespaces( "com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory" );
        MarshallingContext ctx = (MarshallingContext)ictx;
        I18nRuntimeValueImpl inst = (I18nRuntimeValueImpl)obj;
        ctx.startTagAttributes( 0, "i18n-rv" );
        I18nRuntimeValueImpl.JiBX_module_marshalAttr_3_0
                ( inst,ctx );
        ctx.closeStartContent();
        I18nRuntimeValueImpl.JiBX_module_marshal_3_0
                ( inst,ctx );
        ctx.endTag( 0, "i18n-rv" );
        ictx.popNamespaces();
    }

    /**
     * Any mapping name other than the two listed, including another runtime value subtype, yields
     * false.
     */
    public final boolean isExtension(String mapping) {
        if ( mapping.equals( "com.raldaro.wcf.core.module.runtimevalue.impl.I18nRuntimeValueImpl" ) || mapping
                .equals( "com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue" ) ) {
            return true;
        } else {
            return false;
        }
    }
}

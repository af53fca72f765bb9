/*
 * Reads and writes NullRuntimeValue as a null-rv element that carries attributes only. Unlike the
 * other runtime value handlers here, neither direction has a content step. unmarshal moves from
 * past the start tag straight past the end tag, and marshal closes the start tag as an empty
 * element. isPresent and isExtension let the JiBX runtime recognise the element and the mapping
 * names this class serves.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_moduleNullRuntimeValue_access
 implements IUnmarshaller, IMarshaller
{
    public final boolean isPresent(IUnmarshallingContext ctx)
     throws JiBXException {
        return ctx.isAt( null, "null-rv" );
    }

    /**
     * Reuses obj when it is not null; otherwise the _2_0 factory helper supplies the instance that
     * the attribute helper then fills.
     */
    public final Object unmarshal(Object obj, IUnmarshallingContext ictx)
     throws JiBXException {
        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        NullRuntimeValue inst;
        if ( obj == null ) {
            inst = NullRuntimeValue.JiBX_configTypes_newinstance_2_0
                    ( null,ctx );
        } else {
            inst = (NullRuntimeValue)obj;
        }
        ctx.parseToStartTag( null, "null-rv" );
        inst = NullRuntimeValue.JiBX_configTypes_unmarshalAttr_2_0
                ( inst,ctx );
        // Nothing between the start and end tags is mapped to fields of the instance.
        ctx.parsePastStartTag( null, "null-rv" );
        ctx.parsePastCurrentEndTag( null, "null-rv" );
        return inst;
    }

    public final void marshal(Object obj, IMarshallingContext ictx)
     throws JiBXException {
        ictx.pushNamespaces( "com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory" );
        MarshallingContext ctx = (MarshallingContext)ictx;
        NullRuntimeValue inst = (NullRuntimeValue)obj;
        ctx.startTagAttributes( 0, "null-rv" );
        NullRuntimeValue.JiBX_module_marshalAttr_2_0
                ( inst,ctx );
        // closeStartEmpty finishes the element as a self-closed tag, which is why no endTag call
        // follows; popNamespaces still runs to undo the earlier push.
        ctx.closeStartEmpty();
        ictx.popNamespaces();
    }

    /**
     * True only for NullRuntimeValue and BaseRuntimeValue mapping names.
     */
    public final boolean isExtension(String mapping) {
        if ( mapping.equals( "com.raldaro.wcf.core.module.runtimevalue.impl.NullRuntimeValue" ) || mapping
                .equals( "com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue" ) ) {
            return true;
        } else {
            return false;
        }
    }
}

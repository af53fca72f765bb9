/*
 * Maps BooleanValue to and from an empty boolean-value element whose state lives only in
 * attributes, for the JiBX runtime. The runtime asks isPresent whether the parser is at that
 * element, calls unmarshal to create or fill an instance, and calls marshal to write one.
 * isExtension lets the abstract FilterValue mapping delegate here.
 */
package com.raldaro.wcf.core.filter;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_moduleBooleanValue_access implements IUnmarshaller, IMarshaller {
    // ---- constructor ------------------------------------------------------

    public JiBX_moduleBooleanValue_access() {
    }

    // ---- none abstract method implementations -----------------------------

    public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
        return ictx.isAt(null, "boolean-value");
    }
	
    public final Object unmarshal(Object obj, IUnmarshallingContext ctx) throws JiBXException {
        BooleanValue inst = (BooleanValue)obj;
        // A null target means a new object is wanted, so BooleanValue's factory hook supplies it
        // before anything is read.
        if (inst == null) inst = BooleanValue.JiBX_module_newinstance_2_0(null, (UnmarshallingContext)ctx);
        ((UnmarshallingContext)ctx).parseToStartTag(null, "boolean-value");
        // Attributes can only be read while the parser is positioned on the start tag, so this
        // must come before parsePastStartTag; the returned object replaces inst.
        inst = BooleanValue.JiBX_module_unmarshalAttr_2_0(inst, (UnmarshallingContext)ctx);
        ((UnmarshallingContext)ctx).parsePastStartTag(null, "boolean-value");
        ((UnmarshallingContext)ctx).parsePastCurrentEndTag(null, "boolean-value");
        return inst;
    }
	
   public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        ictx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
        BooleanValue inst = (BooleanValue)obj;
        ((MarshallingContext)ictx).startTagAttributes(0, "boolean-value");
        // Attributes go out between startTagAttributes and closeStartEmpty, so the written element
        // is always self-closing and has no body.
        BooleanValue.JiBX_module_marshalAttr_2_0(inst, (MarshallingContext)ictx);
        ((MarshallingContext)ictx).closeStartEmpty();
        ictx.popNamespaces();
    }

    public final boolean isExtension(String mapname) {
        return mapname.equals("com.raldaro.wcf.core.filter.BooleanValue") || 
            mapname.equals("com.raldaro.wcf.core.filter.FilterValue");
    }
}

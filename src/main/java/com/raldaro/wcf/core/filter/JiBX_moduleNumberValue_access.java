/*
 * Reads and writes NumberValue as a number-value element with attributes and no body, for the JiBX
 * runtime. isPresent only compares the current element name. unmarshal fills either the instance
 * it is given or one from NumberValue's factory hook, then moves past the element. marshal emits
 * the attributes in a self-closing tag inside a pushed namespace scope.
 */
package com.raldaro.wcf.core.filter;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_moduleNumberValue_access implements IUnmarshaller, IMarshaller {
    // ---- constructor ------------------------------------------------------

    public JiBX_moduleNumberValue_access() {
    }

    // ---- none abstract method implementations -----------------------------

    public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
        return ictx.isAt(null, "number-value");
    }
	
    public final Object unmarshal(Object obj, IUnmarshallingContext ctx) throws JiBXException {
        NumberValue inst = (NumberValue)obj;
        if (inst == null) inst = NumberValue.JiBX_module_newinstance_2_0(null, (UnmarshallingContext)ctx);
        ((UnmarshallingContext)ctx).parseToStartTag(null, "number-value");
        // Attributes are read while the parser is still positioned at the start tag, which is why
        // this call precedes parsePastStartTag.
        inst = NumberValue.JiBX_module_unmarshalAttr_2_0(inst, (UnmarshallingContext)ctx);
        ((UnmarshallingContext)ctx).parsePastStartTag(null, "number-value");
        ((UnmarshallingContext)ctx).parsePastCurrentEndTag(null, "number-value");
        return inst;
    }

    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        ictx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
        NumberValue inst = (NumberValue)obj;
        ((MarshallingContext)ictx).startTagAttributes(0, "number-value");
        NumberValue.JiBX_module_marshalAttr_2_0(inst, (MarshallingContext)ictx);
        ((MarshallingContext)ictx).closeStartEmpty();
        ictx.popNamespaces();
    }

    /**
     * Matching FilterValue too is required for baseMarshal in the FilterValue mapping to accept
     * this marshaller.
     */
    public final boolean isExtension(String mapname) {
        return mapname.equals("com.raldaro.wcf.core.filter.NumberValue") || 
            mapname.equals("com.raldaro.wcf.core.filter.FilterValue");
    }
}

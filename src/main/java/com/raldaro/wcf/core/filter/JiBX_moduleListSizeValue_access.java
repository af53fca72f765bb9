/*
 * Maps ListSizeValue to an empty list-size-value element whose state is held in attributes, for
 * the JiBX runtime. Its hooks carry the 3_0 suffix where sibling value types use 2_0, but the flow
 * is the same. isPresent checks the element name, unmarshal fills an instance from attributes and
 * moves past the end tag, and marshal writes a self-closing tag.
 */
package com.raldaro.wcf.core.filter;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_moduleListSizeValue_access implements IUnmarshaller, IMarshaller {
    // ---- constructor ------------------------------------------------------

    public JiBX_moduleListSizeValue_access() {
    }

    // ---- none abstract method implementations -----------------------------

    public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
        return ictx.isAt(null, "list-size-value");
    }
	
    public final Object unmarshal(Object obj, IUnmarshallingContext ctx) throws JiBXException {
        ListSizeValue inst = (ListSizeValue)obj;
        // With no target given, ListSizeValue's factory hook provides the new instance.
        if (inst == null) inst = ListSizeValue.JiBX_module_newinstance_3_0(null, (UnmarshallingContext)ctx);
        ((UnmarshallingContext)ctx).parseToStartTag(null, "list-size-value");
        // This must run before parsePastStartTag, since attributes belong to the start tag.
        inst = ListSizeValue.JiBX_module_unmarshalAttr_3_0(inst, (UnmarshallingContext)ctx);
        ((UnmarshallingContext)ctx).parsePastStartTag(null, "list-size-value");
        ((UnmarshallingContext)ctx).parsePastCurrentEndTag(null, "list-size-value");
        return inst;
    }

    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        ictx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
        ListSizeValue inst = (ListSizeValue)obj;
        ((MarshallingContext)ictx).startTagAttributes(0, "list-size-value");
        ListSizeValue.JiBX_module_marshalAttr_3_0(inst, (MarshallingContext)ictx);
        ((MarshallingContext)ictx).closeStartEmpty();
        ictx.popNamespaces();
    }

    /**
     * Including FilterValue lets the abstract FilterValue mapping accept this marshaller in
     * baseMarshal.
     */
    public final boolean isExtension(String mapname) {
        return mapname.equals("com.raldaro.wcf.core.filter.ListSizeValue") || 
            mapname.equals("com.raldaro.wcf.core.filter.FilterValue");
    }
}

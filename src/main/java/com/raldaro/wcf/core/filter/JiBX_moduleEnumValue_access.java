/*
 * Maps EnumValue to an enum-value element whose data is child content rather than attributes, for
 * the JiBX runtime. Unlike the attribute-only mappings beside it, unmarshal steps past the start
 * tag before handing the body to EnumValue's reader. marshal writes an open start tag, then the
 * body, then a separate end tag.
 */
package com.raldaro.wcf.core.filter;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_moduleEnumValue_access implements IUnmarshaller, IMarshaller {
    // ---- constructor ------------------------------------------------------

    public JiBX_moduleEnumValue_access() {
    }

    // ---- none abstract method implementations -----------------------------

    public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
        return ictx.isAt(null, "enum-value");
    }
	
   public final Object unmarshal(Object obj, IUnmarshallingContext ctx) throws JiBXException {
        EnumValue inst = (EnumValue)obj;
        if (inst == null) inst = EnumValue.JiBX_module_newinstance_2_0(null, (UnmarshallingContext)ctx);
        ((UnmarshallingContext)ctx).parsePastStartTag(null, "enum-value");
        // This runs with the parser already inside the element, so the body reader sees the
        // children; the end tag is consumed only after it returns.
        inst = EnumValue.JiBX_module_unmarshal_2_0(inst, (UnmarshallingContext)ctx);
        ((UnmarshallingContext)ctx).parsePastCurrentEndTag(null, "enum-value");
        return inst;
    }
	
   public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        ictx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
        EnumValue inst = (EnumValue)obj;
        ((MarshallingContext)ictx).startTag(0, "enum-value");
        // The body is written between startTag and endTag, so whatever EnumValue emits lands
        // inside enum-value.
        EnumValue.JiBX_module_marshal_2_0(inst, (MarshallingContext)ictx);
        ((MarshallingContext)ictx).endTag(0, "enum-value");
        ictx.popNamespaces();
    }

    /**
     * Answering true for FilterValue lets the abstract FilterValue mapping delegate to this
     * marshaller.
     */
    public final boolean isExtension(String mapname) {
        return mapname.equals("com.raldaro.wcf.core.filter.EnumValue") || 
            mapname.equals("com.raldaro.wcf.core.filter.FilterValue");
    }
}

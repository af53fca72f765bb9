/*
 * Converts DateValue instances to and from an empty date-value element that carries its data as
 * attributes, for the JiBX runtime. unmarshal reuses a passed instance or gets one from
 * DateValue's factory hook, reads attributes on the start tag and then moves past the end tag.
 * marshal mirrors this by writing a self-closing tag.
 */
package com.raldaro.wcf.core.filter;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_moduleDateValue_access implements IUnmarshaller, IMarshaller {
    // ---- constructor ------------------------------------------------------

    public JiBX_moduleDateValue_access() {
    }

    // ---- none abstract method implementations -----------------------------

    public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
        return ictx.isAt(null, "date-value");
    }
	
   public final Object unmarshal(Object obj, IUnmarshallingContext ctx) throws JiBXException {
        DateValue inst = (DateValue)obj;
        if (inst == null) inst = DateValue.JiBX_module_newinstance_2_0(null, (UnmarshallingContext)ctx);
        ((UnmarshallingContext)ctx).parseToStartTag(null, "date-value");
        // The returned object replaces inst, so later steps and the caller use whatever the
        // attribute reader hands back.
        inst = DateValue.JiBX_module_unmarshalAttr_2_0(inst, (UnmarshallingContext)ctx);
        ((UnmarshallingContext)ctx).parsePastStartTag(null, "date-value");
        ((UnmarshallingContext)ctx).parsePastCurrentEndTag(null, "date-value");
        return inst;
    }
	
   public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        // Pushed here and popped at the end of marshal, so the namespace stack stays balanced
        // around this element.
        ictx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
        DateValue inst = (DateValue)obj;
        ((MarshallingContext)ictx).startTagAttributes(0, "date-value");
        DateValue.JiBX_module_marshalAttr_2_0(inst, (MarshallingContext)ictx);
        ((MarshallingContext)ictx).closeStartEmpty();
        ictx.popNamespaces();
    }

    /**
     * Naming FilterValue as well as DateValue is what lets baseMarshal in the FilterValue mapping
     * accept this marshaller.
     */
    public final boolean isExtension(String mapname) {
        return mapname.equals("com.raldaro.wcf.core.filter.DateValue") || 
            mapname.equals("com.raldaro.wcf.core.filter.FilterValue");
    }
}

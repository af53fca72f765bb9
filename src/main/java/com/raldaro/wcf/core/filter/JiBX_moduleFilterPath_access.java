/*
 * Maps FilterPath to a filter-path element that carries both attributes and child content, for the
 * JiBX runtime. Reading makes two passes over the instance: attributes while on the start tag,
 * then the body after it. Writing follows the same order. isExtension names only FilterPath, so
 * the abstract FilterValue mapping cannot dispatch to it.
 */
package com.raldaro.wcf.core.filter;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_moduleFilterPath_access implements IUnmarshaller, IMarshaller {
    // ---- constructor ------------------------------------------------------

    public JiBX_moduleFilterPath_access() {
    }

    // ---- none abstract method implementations -----------------------------

    public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
        return ictx.isAt(null, "filter-path");
    }
	
   public final Object unmarshal(Object obj, IUnmarshallingContext ctx) throws JiBXException {
        FilterPath inst = (FilterPath)obj;
        if (inst == null) inst = FilterPath.JiBX_module_newinstance_1_0(null, (UnmarshallingContext)ctx);
        ((UnmarshallingContext)ctx).parseToStartTag(null, "filter-path");
        // Attributes are read first because they are only reachable before parsePastStartTag moves
        // the parser on to the children.
        inst = FilterPath.JiBX_module_unmarshalAttr_1_0(inst, (UnmarshallingContext)ctx);
        ((UnmarshallingContext)ctx).parsePastStartTag(null, "filter-path");
        inst = FilterPath.JiBX_module_unmarshal_1_0(inst, (UnmarshallingContext)ctx);
        ((UnmarshallingContext)ctx).parsePastCurrentEndTag(null, "filter-path");
        return inst;
    }
	
   public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        // Pushed here and popped after the end tag, keeping the namespace stack balanced around
        // this element.
        ictx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
        FilterPath inst = (FilterPath)obj;
        ((MarshallingContext)ictx).startTagAttributes(0, "filter-path");
        // Attributes must be written before closeStartContent ends the start tag; the body from
        // the next call then goes inside the element.
        FilterPath.JiBX_module_marshalAttr_1_0(inst, (MarshallingContext)ictx);
        ((MarshallingContext)ictx).closeStartContent();
        FilterPath.JiBX_module_marshal_1_0(inst, (MarshallingContext)ictx);
        ((MarshallingContext)ictx).endTag(0, "filter-path");
        ictx.popNamespaces();
    }

    public final boolean isExtension(String mapname) {
        return mapname.equals("com.raldaro.wcf.core.filter.FilterPath");
    }
}

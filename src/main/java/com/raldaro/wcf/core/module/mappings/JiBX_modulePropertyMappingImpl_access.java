/*
 * Reads and writes a PropertyMappingImpl as a "property" element, leaving the content to that
 * class's static helpers. Both directions keep one order: the start tag, then the "name"
 * attribute, then the optional "renderer" and "style" children, then the end tag.
 */
package com.raldaro.wcf.core.module.mappings;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_modulePropertyMappingImpl_access
    implements IUnmarshaller, IMarshaller
{
    
    
    /**
     * True only for the exact PropertyMappingImpl class name; a null argument throws
     * NullPointerException.
     */
    public final boolean isExtension(String mapping) {
        return mapping.equals("com.raldaro.wcf.core.module.mappings.PropertyMappingImpl");
    }
    
    /**
     * Matches on the element name alone with no namespace, so any "property" start tag at the
     * current position is claimed.
     */
    public final boolean isPresent(IUnmarshallingContext ictx)
        throws JiBXException
    {
        return ictx.isAt(null, "property");
    }
    
    public final Object unmarshal(Object obj, IUnmarshallingContext ictx)
        throws JiBXException
    {
        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        PropertyMappingImpl newobj;
        // Reuses a caller-supplied instance so an existing object can be filled; otherwise the
        // helper builds one with the no-argument constructor.
        if (obj == null) {
            newobj = PropertyMappingImpl.JiBX_module_newinstance_2_0(null, ctx);
        } else {
            newobj = (PropertyMappingImpl)obj;
        }
        // Attributes can only be read while positioned on the start tag, so they are read before
        // parsePastStartTag.
        ctx.parseToStartTag(null, "property");
        newobj = PropertyMappingImpl.JiBX_module_unmarshalAttr_2_0(newobj, ctx);
        ctx.parsePastStartTag(null, "property");
        newobj = PropertyMappingImpl.JiBX_module_unmarshal_2_0(newobj, ctx);
        ctx.parsePastCurrentEndTag(null, "property");
        return newobj;
    }
    
    public final void marshal(Object obj, IMarshallingContext ictx)
        throws JiBXException
    {
        ictx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
        MarshallingContext ctx = (MarshallingContext)ictx;
        PropertyMappingImpl mobj = (PropertyMappingImpl)obj;
        ctx.startTagAttributes(0, "property");
        PropertyMappingImpl.JiBX_module_marshalAttr_2_0(mobj, ctx);
        ctx.closeStartContent();
        PropertyMappingImpl.JiBX_module_marshal_2_0(mobj, ctx);
        ctx.endTag(0, "property");
        // Pairs with the earlier pushNamespaces so the enclosing writer's namespaces are restored.
        ictx.popNamespaces();
    }
    
}

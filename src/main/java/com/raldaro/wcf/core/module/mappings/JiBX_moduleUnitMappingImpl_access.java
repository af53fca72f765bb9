/*
 * Reads and writes a UnitMappingImpl as a "unit-mapping" element, with UnitMappingImpl's static
 * _4_0 helpers handling the attributes and the child content. unmarshal positions on the start
 * tag, reads the attributes, moves inside, reads the children and consumes the end tag; marshal
 * mirrors this between a namespace push and pop.
 */
package com.raldaro.wcf.core.module.mappings;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_moduleUnitMappingImpl_access
    implements IUnmarshaller, IMarshaller
{
    
    
    /**
     * True only for the exact UnitMappingImpl class name; a null argument throws
     * NullPointerException.
     */
    public final boolean isExtension(String mapping) {
        return mapping.equals("com.raldaro.wcf.core.module.mappings.UnitMappingImpl");
    }
    
    /**
     * Checks the element name alone with no namespace, so any "unit-mapping" start tag at the
     * current position is claimed.
     */
    public final boolean isPresent(IUnmarshallingContext ictx)
        throws JiBXException
    {
        return ictx.isAt(null, "unit-mapping");
    }
    
    public final Object unmarshal(Object obj, IUnmarshallingContext ictx)
        throws JiBXException
    {
        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        UnitMappingImpl newobj;
        // Fills a caller-supplied instance when given; otherwise the helper supplies a new one.
        if (obj == null) {
            newobj = UnitMappingImpl.JiBX_module_newinstance_4_0(null, ctx);
        } else {
            newobj = (UnitMappingImpl)obj;
        }
        // Attributes are read while still on the start tag, which is why they come before
        // parsePastStartTag.
        ctx.parseToStartTag(null, "unit-mapping");
        newobj = UnitMappingImpl.JiBX_module_unmarshalAttr_4_0(newobj, ctx);
        ctx.parsePastStartTag(null, "unit-mapping");
        newobj = UnitMappingImpl.JiBX_module_unmarshal_4_0(newobj, ctx);
        ctx.parsePastCurrentEndTag(null, "unit-mapping");
        return newobj;
    }
    
    public final void marshal(Object obj, IMarshallingContext ictx)
        throws JiBXException
    {
        ictx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
        MarshallingContext ctx = (MarshallingContext)ictx;
        UnitMappingImpl mobj = (UnitMappingImpl)obj;
        ctx.startTagAttributes(0, "unit-mapping");
        UnitMappingImpl.JiBX_module_marshalAttr_4_0(mobj, ctx);
        ctx.closeStartContent();
        UnitMappingImpl.JiBX_module_marshal_4_0(mobj, ctx);
        ctx.endTag(0, "unit-mapping");
        // Must pair with the earlier pushNamespaces so the surrounding namespace state is
        // restored.
        ictx.popNamespaces();
    }
    
}

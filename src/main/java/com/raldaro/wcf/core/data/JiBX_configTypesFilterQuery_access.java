package com.raldaro.wcf.core.data;

import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * Reads the "filter-query" element for the configTypes binding. It only reads and has no marshal
 * side.
 */
public class JiBX_configTypesFilterQuery_access implements IUnmarshaller
{
    
    /**
     * Test for presence of element at current unmarshalling location.
     * 
     * @param ictx
     * @return <code>true</code> if element starts at current location, <code>false</code> if not
     * @throws JiBXException
     */
    public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
        return ictx.isAt(null, "filter-query");
    }
    
    /**
     * Unmarshal optional element data.
     * 
     * @param obj
     * @param ctx
     * @return newly unmarshalled object
     * @throws JiBXException
     */
    public final Object unmarshal(Object obj, IUnmarshallingContext ctx) throws JiBXException {
        // A null target creates a fresh FilterQuery; otherwise the given instance is filled.
        if (obj == null) {
            obj = FilterQuery.JiBX_configTypes_newinstance_1_0(null, (UnmarshallingContext)ctx);
        }
        FilterQuery inst = (FilterQuery)obj;
        ((UnmarshallingContext)ctx).parseToStartTag(null, "filter-query");
        // Attributes belong to the start tag, so they must be read before parsing moves past it.
        inst = FilterQuery.JiBX_configTypes_unmarshalAttr_1_0(inst, (UnmarshallingContext)ctx);
        ((UnmarshallingContext)ctx).parsePastStartTag(null, "filter-query");
        inst = FilterQuery.JiBX_configTypes_unmarshal_1_0(inst, (UnmarshallingContext)ctx);
        ((UnmarshallingContext)ctx).parsePastCurrentEndTag(null, "filter-query");
        return inst;
    }
}

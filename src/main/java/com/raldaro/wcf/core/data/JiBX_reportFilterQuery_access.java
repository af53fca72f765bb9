/*
 * Reads and writes a FilterQuery as a filter-query element under the report binding's namespaces,
 * with the same steps as the module access class and the same static routines in FilterQuery.
 * Attributes are read on the start tag before moving into content, and written before the start
 * tag is closed, so the order of calls matters.
 */
package com.raldaro.wcf.core.data;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_reportFilterQuery_access implements IUnmarshaller, IMarshaller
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
        // A new instance is made only when no object is passed in to be filled.
        if (obj == null) {
            obj = FilterQuery.JiBX_configTypes_newinstance_1_0(null, (UnmarshallingContext)ctx);
        }
        FilterQuery inst = (FilterQuery)obj;
        ((UnmarshallingContext)ctx).parseToStartTag(null, "filter-query");
        // Reads top while the parser still sits on the start tag, before parsePastStartTag moves
        // past it.
        inst = FilterQuery.JiBX_configTypes_unmarshalAttr_1_0(inst, (UnmarshallingContext)ctx);
        ((UnmarshallingContext)ctx).parsePastStartTag(null, "filter-query");
        inst = FilterQuery.JiBX_configTypes_unmarshal_1_0(inst, (UnmarshallingContext)ctx);
        ((UnmarshallingContext)ctx).parsePastCurrentEndTag(null, "filter-query");
        return inst;
    }
    
    /**
     * Marshal element data.
     * 
     * @param obj
     * @param ctx
     * @throws JiBXException
     */
    public final void marshal(Object obj, IMarshallingContext ctx) throws JiBXException {
        // Balanced by popNamespaces at the end, keeping the report namespaces scoped to this
        // element.
        ctx.pushNamespaces("com.raldaro.wcf.core.util.JiBX_reportFactory");
        FilterQuery inst = (FilterQuery)obj;
        ((MarshallingContext)ctx).startTagAttributes(0, "filter-query");
        FilterQuery.JiBX_module_marshalAttr_1_0(inst, (MarshallingContext)ctx);
        ((MarshallingContext)ctx).closeStartContent();
        // Writes the where and order-by children after the start tag is closed.
        FilterQuery.JiBX_module_marshal_1_0(inst, (MarshallingContext)ctx);
        ((MarshallingContext)ctx).endTag(0, "filter-query");
        ctx.popNamespaces();
    }
    
    /**
     * True only for the exact FilterQuery mapping name.
     */
    public final boolean isExtension(String mapping) {
        if (!mapping.equals("com.raldaro.wcf.core.data.FilterQuery")) {
            return false;
        }
        return true;
    }
}

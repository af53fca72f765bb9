/*
 * Reads and writes a FilterQuery as a "filter-query" element for the state binding, handing
 * attributes and content to static FilterQuery methods. On input the parser is positioned at the
 * start tag, attributes are taken, the start tag is passed, content is read, and the end tag is
 * consumed. On output the tag is opened, attributes written, start content closed, content written
 * and the tag ended, between a push and pop of the state factory's namespaces.
 */
package com.raldaro.wcf.core.data;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * JiBX marshaller for {@link FilterQuery} in the state binding.
 */
public class JiBX_stateFilterQuery_access implements IUnmarshaller, IMarshaller
{
    @Override
    public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException
    {
        return ctx.isAt(null, "filter-query");
    }

    @Override
    public final Object unmarshal(Object obj, IUnmarshallingContext ctx) throws JiBXException
    {
        // A null target means a fresh FilterQuery is built; a supplied object is populated and
        // returned instead.
        if (obj == null)
            obj = FilterQuery.JiBX_configTypes_newinstance_1_0(null, (UnmarshallingContext) ctx);
        FilterQuery object = (FilterQuery) obj;

        ((UnmarshallingContext) ctx).parseToStartTag(null, "filter-query");
        object = FilterQuery.JiBX_configTypes_unmarshalAttr_1_0(object, (UnmarshallingContext) ctx);

        ((UnmarshallingContext) ctx).parsePastStartTag(null, "filter-query");
        object = FilterQuery.JiBX_configTypes_unmarshal_1_0(object, (UnmarshallingContext) ctx);

        ((UnmarshallingContext) ctx).parsePastCurrentEndTag(null, "filter-query");
        return object;
    }

    @Override
    public final void marshal(Object obj, IMarshallingContext mctx) throws JiBXException
    {
        // Must be matched by the popNamespaces at the end so the outer context keeps its own
        // namespaces.
        mctx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_stateFactory");
        FilterQuery object = (FilterQuery) obj;

        ((MarshallingContext) mctx).startTagAttributes(0, "filter-query");
        // Attributes can only be written between startTagAttributes and closeStartContent.
        FilterQuery.JiBX_module_marshalAttr_1_0(object, (MarshallingContext) mctx);
        ((MarshallingContext) mctx).closeStartContent();
        FilterQuery.JiBX_module_marshal_1_0(object, (MarshallingContext) mctx);
        ((MarshallingContext) mctx).endTag(0, "filter-query");
        mctx.popNamespaces();
    }

    @Override
    public final boolean isExtension(String name)
    {
        // True only for the exact FilterQuery name, never for another class.
        if (!name.equals("com.raldaro.wcf.core.data.FilterQuery"))
            return false;
        return true;
    }
}

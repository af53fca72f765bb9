/*
 * Reads and writes a FilterQuery as a "filter-query" element for the settings binding, passing
 * attribute and content work to static methods on FilterQuery. Unmarshalling moves to the start
 * tag, reads its attributes, steps past the start tag to read child content, then consumes the end
 * tag. Marshalling follows the same order: open the tag, write attributes, close the start
 * content, write content, end the tag, all inside the namespaces of the settings factory.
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
 * JiBX marshaller for {@link FilterQuery} in the settings binding.
 */
public class JiBX_settingsFilterQuery_access implements IUnmarshaller, IMarshaller
{
    @Override
    public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException
    {
        return ctx.isAt(null, "filter-query");
    }

    @Override
    public final Object unmarshal(Object obj, IUnmarshallingContext ctx) throws JiBXException
    {
        // With no target object a new FilterQuery is created; otherwise the given instance is
        // filled in place and returned.
        if (obj == null)
            obj = FilterQuery.JiBX_configTypes_newinstance_1_0(null, (UnmarshallingContext) ctx);
        FilterQuery object = (FilterQuery) obj;

        ((UnmarshallingContext) ctx).parseToStartTag(null, "filter-query");
        // Attributes belong to the start tag, so they must be read before parsePastStartTag moves
        // beyond it.
        object = FilterQuery.JiBX_configTypes_unmarshalAttr_1_0(object, (UnmarshallingContext) ctx);

        ((UnmarshallingContext) ctx).parsePastStartTag(null, "filter-query");
        object = FilterQuery.JiBX_configTypes_unmarshal_1_0(object, (UnmarshallingContext) ctx);

        ((UnmarshallingContext) ctx).parsePastCurrentEndTag(null, "filter-query");
        return object;
    }

    @Override
    public final void marshal(Object obj, IMarshallingContext mctx) throws JiBXException
    {
        mctx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_settingsFactory");
        FilterQuery object = (FilterQuery) obj;

        ((MarshallingContext) mctx).startTagAttributes(0, "filter-query");
        FilterQuery.JiBX_module_marshalAttr_1_0(object, (MarshallingContext) mctx);
        ((MarshallingContext) mctx).closeStartContent();
        FilterQuery.JiBX_module_marshal_1_0(object, (MarshallingContext) mctx);
        ((MarshallingContext) mctx).endTag(0, "filter-query");
        mctx.popNamespaces();
    }

    @Override
    public final boolean isExtension(String name)
    {
        // Only the exact FilterQuery class name matches, so a subclass name gives false.
        if (!name.equals("com.raldaro.wcf.core.data.FilterQuery"))
            return false;
        return true;
    }
}

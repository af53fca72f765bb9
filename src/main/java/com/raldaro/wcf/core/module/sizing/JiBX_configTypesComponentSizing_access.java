/*
 * Reads a "component-sizing" element into a ComponentSizing for the JiBX runtime. isPresent tests
 * whether the parser is at that element. unmarshal fills a supplied instance or creates one, steps
 * past the start tag, has ComponentSizing parse its width and height children, then steps past the
 * end tag.
 */
package com.raldaro.wcf.core.module.sizing;

import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_configTypesComponentSizing_access implements IUnmarshaller
{

    public JiBX_configTypesComponentSizing_access()
    {
    }

    public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException
    {
        return
            ctx.isAt(null, "component-sizing");
    }

    public final Object unmarshal(Object obj, IUnmarshallingContext ctx) throws JiBXException
    {
        com.raldaro.wcf.core.module.sizing.ComponentSizing a_instance;

        // With no target object, a fresh empty ComponentSizing is created for the parse to fill.
        if (obj == null)
        {
            a_instance =
                ComponentSizing.JiBX_configTypes_newinstance_1_0(null, (UnmarshallingContext)ctx);
        }
        else
        {
            a_instance = (com.raldaro.wcf.core.module.sizing.ComponentSizing)obj;
        }

        ((UnmarshallingContext)ctx).parsePastStartTag(null, "component-sizing");

        // The start tag must already be consumed here, because the delegate expects the width
        // child next.
        com.raldaro.wcf.core.module.sizing.ComponentSizing value =
            ComponentSizing.JiBX_configTypes_unmarshal_1_0(a_instance, (UnmarshallingContext)ctx);

        ((UnmarshallingContext)ctx).parsePastCurrentEndTag(null, "component-sizing");

        return value;
    }
}

/*
 * Reads and writes the "component-sizing" element for a ComponentSizing through the JiBX runtime.
 * Reading works like the config variant: it reuses or creates an instance, then consumes the start
 * tag, the width and height children and the end tag in that order. Writing pushes the module
 * factory's namespaces, emits the start tag, lets ComponentSizing write the width and height
 * children, closes the tag and pops the namespaces.
 */
package com.raldaro.wcf.core.module.sizing;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_moduleComponentSizing_access implements IUnmarshaller, IMarshaller
{

    public JiBX_moduleComponentSizing_access()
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

        com.raldaro.wcf.core.module.sizing.ComponentSizing value =
            ComponentSizing.JiBX_configTypes_unmarshal_1_0(a_instance, (UnmarshallingContext)ctx);

        ((UnmarshallingContext)ctx).parsePastCurrentEndTag(null, "component-sizing");

        return value;
    }

    public final boolean isExtension(String mapping)
    {
        // Only the exact ComponentSizing mapping name counts as an extension; every other name
        // returns false.
        if (!mapping.equals("com.raldaro.wcf.core.module.sizing.ComponentSizing"))
        {
            return false;
        }
        
        return true;
    }

    public final void marshal(Object obj, IMarshallingContext ctx) throws JiBXException
    {
        // The namespaces pushed here must be popped after the end tag, or they stay in effect for
        // later output.
        ctx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");

        ((MarshallingContext)ctx).startTag(0, "component-sizing");
        ComponentSizing.JiBX_module_marshal_1_0(((com.raldaro.wcf.core.module.sizing.ComponentSizing)obj), (MarshallingContext)ctx);
        ((MarshallingContext)ctx).endTag(0, "component-sizing");

        ctx.popNamespaces();
    }
}

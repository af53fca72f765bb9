/*
 * Maps a ComponentSizing to and from a component-sizing element for the settings binding.
 * Unmarshalling consumes the tags around contents that ComponentSizing's static methods read.
 * Marshalling writes those tags inside the settings factory's namespace set.
 */
package com.raldaro.wcf.core.module.sizing;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_settingsComponentSizing_access implements IUnmarshaller, IMarshaller {
    public JiBX_settingsComponentSizing_access() {

        super();
    }

    public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {

        // True only when the current element is component-sizing, looked up with a null namespace
        // like the parse calls below.
        return ctx.isAt(null, "component-sizing");
    }

    public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {

        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        if (obj == null) {
            // A new ComponentSizing is created only when no target object is passed in.
            obj = (ComponentSizing)ComponentSizing.JiBX_configTypes_newinstance_1_0(null, ctx);
        }
        ctx.parsePastStartTag(null, "component-sizing");
        obj = ComponentSizing.JiBX_configTypes_unmarshal_1_0((ComponentSizing)obj, ctx);
        ctx.parsePastCurrentEndTag(null, "component-sizing");
        return obj;
    }

    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {

        MarshallingContext ctx = (MarshallingContext)ictx;
        // The push and pop bracket startTag and endTag, so the element and its content use the
        // settings namespaces.
        ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_settingsFactory");
        ctx.startTag(0, "component-sizing");
        ComponentSizing.JiBX_module_marshal_1_0((ComponentSizing)obj, ctx);
        ctx.endTag(0, "component-sizing");
        ictx.popNamespaces();
    }

    public final boolean isExtension(String uri) {

        if (uri.equals("com.raldaro.wcf.core.module.sizing.ComponentSizing")) {
            return true;
        }
        return false;
    }
}

package com.raldaro.wcf.core.module.renderer.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * Reads and writes a RendererEntityImpl as a "renderer" element. Attribute and content handling is
 * passed to the static JiBX methods on RendererEntityImpl.
 */
public class JiBX_moduleRendererEntityImpl_access
    implements IUnmarshaller, IMarshaller {

    /**
     * Test if object present for unmarshalling.
     *  @param ictx unmarshalling context
     */
    public final boolean isPresent(IUnmarshallingContext ictx)
        throws JiBXException {
        IUnmarshallingContext ctx = (IUnmarshallingContext)ictx;
        return ctx.isAt(null, "renderer");
    }

    /**
     * Unmarshal an object.
     *  @param obj instance to be (re)used for unmarshalled object
     *  @param ictx unmarshalling context
     */
    public final Object unmarshal(Object obj, IUnmarshallingContext ictx)
        throws JiBXException {
        IUnmarshallingContext ctx = (IUnmarshallingContext)ictx;
        if (obj == null) {
            // A new entity is created only when the caller supplies none, so an existing instance
            // can be refilled in place.
            obj = RendererEntityImpl.JiBX_module_newinstance_5_0(null, (UnmarshallingContext)ctx);
        }
        RendererEntityImpl inst = (RendererEntityImpl)obj;
        ((UnmarshallingContext)ctx).parseToStartTag(null, "renderer");
        // Attributes must be read while the context is still on the start tag. After
        // parsePastStartTag they can no longer be read.
        inst = RendererEntityImpl.JiBX_module_unmarshalAttr_5_0(inst, (UnmarshallingContext)ctx);
        ((UnmarshallingContext)ctx).parsePastStartTag(null, "renderer");
        inst = RendererEntityImpl.JiBX_module_unmarshal_5_0(inst, (UnmarshallingContext)ctx);
        ((UnmarshallingContext)ctx).parsePastCurrentEndTag(null, "renderer");
        return inst;
    }

    /**
     * Check whether the given class name is handled by this marshaller.
     *  @param name class name
     */
    public final boolean isExtension(String name) {
        // Also answers for BaseEntity, so a request made under the base class name is handled
        // here.
        return (name.equals("com.raldaro.wcf.core.module.renderer.impl.RendererEntityImpl") || name.equals("com.raldaro.wcf.core.module.base.BaseEntity"));
    }

    /**
     * Marshal an object.
     *  @param object instance to marshal
     *  @param octx marshalling context
     */
    public final void marshal(Object object, IMarshallingContext octx)
        throws JiBXException {
        IMarshallingContext ctx = (IMarshallingContext)octx;
        // Must stay paired with popNamespaces below. An exception in between leaves the pushed
        // namespaces on the context.
        ctx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
        RendererEntityImpl obj = (RendererEntityImpl)object;
        ((MarshallingContext)ctx).startTagAttributes(0, "renderer");
        // Attributes can only be written between startTagAttributes and closeStartContent.
        RendererEntityImpl.JiBX_module_marshalAttr_5_0(obj, (MarshallingContext)ctx);
        ((MarshallingContext)ctx).closeStartContent();
        RendererEntityImpl.JiBX_module_marshal_5_0(obj, (MarshallingContext)ctx);
        ((MarshallingContext)ctx).endTag(0, "renderer");
        ctx.popNamespaces();
    }
}

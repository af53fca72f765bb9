package com.raldaro.wcf.core.component.info;

import com.raldaro.wcf.core.util.jibx.JiBXBindingFactory;

import org.jibx.runtime.IBindingFactory;

/**
 * Binding factory of the JiBX binding "renderer", the one that the JiBX_bindingList strings of its
 * classes name, for renderer descriptors (read only).
 * It gives jibx-run 1.4.2 what the binding compiler would
 * have: each mapped class or mapping name with its marshaller and unmarshaller (the JiBX_
 * classes and custom marshallers written out in the source) and the root element that selects
 * the class when an element is read by name.
 */
public class JiBX_rendererFactory extends JiBXBindingFactory {

    /** Mapped class or mapping name, its unmarshaller, and its root element (null: none), in namespace 3. */
    private static final String[][] MAPPINGS = {
        {"com.raldaro.wcf.core.component.info.ContextTypeImpl", "com.raldaro.wcf.core.component.info.JiBX_rendererContextTypeImpl_access", "type"},
        {"com.raldaro.wcf.core.component.info.GeneratedContextImpl", "com.raldaro.wcf.core.component.info.JiBX_rendererGeneratedContextImpl_access", "generated-context"},
        {"com.raldaro.wcf.core.module.renderer.RendererInfo", "com.raldaro.wcf.core.module.renderer.JiBX_rendererRendererInfo_access", "renderer"},
        {"com.raldaro.wcf.core.util.collections.Pair", "com.raldaro.wcf.core.util.collections.JiBX_rendererPair_access", "target"},
    };

    private static final IBindingFactory INSTANCE = new JiBX_rendererFactory();

    private JiBX_rendererFactory() {
        super("renderer", READ, "urn:quest-com:wcf-renderer-2-0", MAPPINGS);
    }

    /** The one instance, which BindingDirectory gets through this method. */
    public static IBindingFactory getInstance() {
        return INSTANCE;
    }
}

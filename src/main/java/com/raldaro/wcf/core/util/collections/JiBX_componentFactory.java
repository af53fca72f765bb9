package com.raldaro.wcf.core.util.collections;

import com.raldaro.wcf.core.util.jibx.JiBXBindingFactory;

import org.jibx.runtime.IBindingFactory;

/**
 * Binding factory of the JiBX binding "component", the one that the JiBX_bindingList strings of its
 * classes name, for component descriptors (read only).
 * It gives jibx-run 1.4.2 what the binding compiler would
 * have: each mapped class or mapping name with its marshaller and unmarshaller (the JiBX_
 * classes and custom marshallers written out in the source) and the root element that selects
 * the class when an element is read by name.
 */
public class JiBX_componentFactory extends JiBXBindingFactory {

    /** Mapped class or mapping name, its unmarshaller, and its root element (null: none), in namespace 3. */
    private static final String[][] MAPPINGS = {
        {"com.raldaro.wcf.core.component.info.ComponentActionImpl", "com.raldaro.wcf.core.component.info.JiBX_componentComponentActionImpl_access", "action"},
        {"com.raldaro.wcf.core.component.info.ComponentInfoImpl", "com.raldaro.wcf.core.component.info.JiBX_componentComponentInfoImpl_access", "component"},
        {"com.raldaro.wcf.core.component.info.ContextTypeImpl", "com.raldaro.wcf.core.component.info.JiBX_componentContextTypeImpl_access", "type"},
        {"com.raldaro.wcf.core.component.info.DynamicContext", "com.raldaro.wcf.core.component.info.JiBX_componentDynamicContext_access", "dynamic-context"},
        {"com.raldaro.wcf.core.component.info.GeneratedContextImpl", "com.raldaro.wcf.core.component.info.JiBX_componentGeneratedContextImpl_access", "generated-context"},
        {"com.raldaro.wcf.core.component.info.GlobalComponentInfo", "com.raldaro.wcf.core.component.info.JiBX_componentGlobalComponentInfo_access", "global-descriptor"},
        {"com.raldaro.wcf.core.component.info.MetricDisplayModeImpl", "com.raldaro.wcf.core.component.info.JiBX_componentMetricDisplayModeImpl_access", "metric-display"},
        {"java.util.Map-0", "com.raldaro.wcf.core.util.collections.JiBX_componentOutputMapMarshaller0", null},
        {"com.raldaro.wcf.core.util.collections.Pair", "com.raldaro.wcf.core.util.collections.JiBX_componentPair_access", "target"},
    };

    private static final IBindingFactory INSTANCE = new JiBX_componentFactory();

    private JiBX_componentFactory() {
        super("component", READ, "urn:quest-com:wcf-component-2-0", MAPPINGS);
    }

    /** The one instance, which BindingDirectory gets through this method. */
    public static IBindingFactory getInstance() {
        return INSTANCE;
    }
}

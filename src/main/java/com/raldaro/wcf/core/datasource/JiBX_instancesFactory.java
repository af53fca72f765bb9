package com.raldaro.wcf.core.datasource;

import com.raldaro.wcf.core.util.jibx.JiBXBindingFactory;

import org.jibx.runtime.IBindingFactory;

/**
 * Binding factory of the JiBX binding "instances", the one that the JiBX_bindingList strings of its
 * classes name, for data source instances (DefaultInstanceHandler).
 * It gives jibx-run 1.4.2 what the binding compiler would
 * have: each mapped class or mapping name with its marshaller and unmarshaller (the JiBX_
 * classes and custom marshallers written out in the source) and the root element that selects
 * the class when an element is read by name.
 */
public class JiBX_instancesFactory extends JiBXBindingFactory {

    /** Mapped class or mapping name, its marshaller and unmarshaller, and its root element (null: none). */
    private static final String[][] MAPPINGS = {
        {"com.raldaro.wcf.core.datasource.DefaultInstanceHandler", "com.raldaro.wcf.core.datasource.JiBX_instancesDefaultInstanceHandler_access", "instances"},
        {"java.util.Map-0", "com.raldaro.wcf.core.datasource.InstancesMarshaller", null},
    };

    private static final IBindingFactory INSTANCE = new JiBX_instancesFactory();

    private JiBX_instancesFactory() {
        super("instances", READ | WRITE, null, MAPPINGS);
    }

    /** The one instance, which BindingDirectory gets through this method. */
    public static IBindingFactory getInstance() {
        return INSTANCE;
    }
}

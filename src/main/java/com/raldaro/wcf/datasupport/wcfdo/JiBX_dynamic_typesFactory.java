package com.raldaro.wcf.datasupport.wcfdo;

import com.raldaro.wcf.core.util.jibx.JiBXBindingFactory;

import org.jibx.runtime.IBindingFactory;

/**
 * Binding factory of the JiBX binding "dynamic_types", the one that the JiBX_bindingList strings of its
 * classes name, for dynamic types (StdType).
 * It gives jibx-run 1.4.2 what the binding compiler would
 * have: each mapped class or mapping name with its marshaller and unmarshaller (the JiBX_
 * classes and custom marshallers written out in the source) and the root element that selects
 * the class when an element is read by name.
 */
public class JiBX_dynamic_typesFactory extends JiBXBindingFactory {

    /** Mapped class or mapping name, its marshaller and unmarshaller, and its root element (null: none), in namespace 3. */
    private static final String[][] MAPPINGS = {
        {"com.raldaro.wcf.datasupport.wcfdo.StdType", "com.raldaro.wcf.datasupport.wcfdo.JiBX_dynamic_typesTypeMarshaller", "type"},
    };

    private static final IBindingFactory INSTANCE = new JiBX_dynamic_typesFactory();

    private JiBX_dynamic_typesFactory() {
        super("dynamic_types", READ | WRITE, "urn:quest-com:wcf-types-3-0", MAPPINGS);
    }

    /** The one instance, which BindingDirectory gets through this method. */
    public static IBindingFactory getInstance() {
        return INSTANCE;
    }
}

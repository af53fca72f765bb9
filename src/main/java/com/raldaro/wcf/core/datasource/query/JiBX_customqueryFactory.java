package com.raldaro.wcf.core.datasource.query;

import com.raldaro.wcf.core.util.jibx.JiBXBindingFactory;

import org.jibx.runtime.IBindingFactory;

/**
 * Binding factory of the JiBX binding "customquery", the one that the JiBX_bindingList strings of its
 * classes name, for custom queries (read only).
 * It gives jibx-run 1.4.2 what the binding compiler would
 * have: each mapped class or mapping name with its marshaller and unmarshaller (the JiBX_
 * classes and custom marshallers written out in the source) and the root element that selects
 * the class when an element is read by name.
 */
public class JiBX_customqueryFactory extends JiBXBindingFactory {

    /** Mapped class or mapping name, its unmarshaller, and its root element (null: none), in namespace 3. */
    private static final String[][] MAPPINGS = {
        {"com.raldaro.wcf.core.datasource.query.CustomQueryImpl", "com.raldaro.wcf.core.datasource.query.JiBX_customqueryCustomQueryImpl_access", "query"},
    };

    private static final IBindingFactory INSTANCE = new JiBX_customqueryFactory();

    private JiBX_customqueryFactory() {
        super("customquery", READ, "urn:quest-com:wcf-custom-query-2-0", MAPPINGS);
    }

    /** The one instance, which BindingDirectory gets through this method. */
    public static IBindingFactory getInstance() {
        return INSTANCE;
    }
}

package com.raldaro.wcf.datasupport.wcfdo;

import com.raldaro.wcf.core.util.jibx.JiBXBindingFactory;

import org.jibx.runtime.IBindingFactory;

/**
 * Binding factory of the JiBX binding "standard", the one that the JiBX_bindingList strings of its
 * classes name, for the standard types that XmlTypeLoader reads (read only).
 * It gives jibx-run 1.4.2 what the binding compiler would
 * have: each mapped class or mapping name with its marshaller and unmarshaller (the JiBX_
 * classes and custom marshallers written out in the source) and the root element that selects
 * the class when an element is read by name.
 */
public class JiBX_standardFactory extends JiBXBindingFactory {

    /** Mapped class or mapping name, its unmarshaller, and its root element (null: none), in namespace 3. */
    private static final String[][] MAPPINGS = {
        {"com.raldaro.wcf.datasupport.wcfdo.StdType", "com.raldaro.wcf.datasupport.wcfdo.JiBX_standardTypeMarshaller", "type"},
        {"com.raldaro.wcf.datasupport.wcfdo.XmlTypeLoader", "com.raldaro.wcf.datasupport.wcfdo.JiBX_standardXmlTypeLoader_access", "types"},
    };

    private static final IBindingFactory INSTANCE = new JiBX_standardFactory();

    private JiBX_standardFactory() {
        super("standard", READ, "urn:quest-com:wcf-types-3-0", MAPPINGS);
    }

    /** The one instance, which BindingDirectory gets through this method. */
    public static IBindingFactory getInstance() {
        return INSTANCE;
    }
}

package com.raldaro.wcf.core.datasource.query;

import org.jibx.runtime.IBindingFactory;
import org.jibx.runtime.impl.BindingFactoryBase;

/**
 * Binding factory of the JiBX binding "customquery", the one that the JiBX_bindingList strings of its
 * classes name, for custom queries (read only).
 * It gives jibx-run 1.4.2 what the binding compiler would
 * have: each mapped class or mapping name with its marshaller and unmarshaller (the JiBX_
 * classes and custom marshallers written out in the source) and the root element that selects
 * the class when an element is read by name.
 */
public class JiBX_customqueryFactory extends BindingFactoryBase {

    /** Mapped class or mapping name, its unmarshaller, and its root element (null: none), in namespace 3. */
    private static final String[][] MAPPINGS = {
        {"com.raldaro.wcf.core.datasource.query.CustomQueryImpl", "com.raldaro.wcf.core.datasource.query.JiBX_customqueryCustomQueryImpl_access", "query"},
    };

    private static final IBindingFactory INSTANCE = new JiBX_customqueryFactory();

    private JiBX_customqueryFactory() {
        super("customquery", 0, 0, "", column(0), column(1), null,
            new String[] {"", "http://www.w3.org/XML/1998/namespace", "http://www.w3.org/2001/XMLSchema-instance", "urn:quest-com:wcf-custom-query-2-0"},
            null, column(2), namespaces(), null, "", "", "", "", "", new String[0]);
    }

    /** The one instance, which BindingDirectory gets through this method. */
    public static IBindingFactory getInstance() {
        return INSTANCE;
    }

    public int getCompilerVersion() {
        return CURRENT_VERSION_NUMBER;
    }

    public String getCompilerDistribution() {
        return CURRENT_VERSION_NAME;
    }

    public int getTypeIndex(String type) {
        return getClassIndexMap().get(type);
    }

    /** One column of MAPPINGS as the runtime's blob: values joined by "|", an empty value for none. */
    private static String column(int index) {
        StringBuilder blob = new StringBuilder();
        for (int i = 0; i < MAPPINGS.length; i++) {
            String value = MAPPINGS[i][index];
            blob.append(i == 0 ? "" : "|").append(value == null ? "" : value);
        }
        return blob.toString();
    }

    /** The element namespaces as the runtime's blob: one character a mapping, the namespace index plus 2 (1: none). */
    private static String namespaces() {
        StringBuilder blob = new StringBuilder();
        for (String[] mapping : MAPPINGS) {
            blob.append((char) (mapping[2] == null ? 1 : 5));
        }
        return blob.toString();
    }
}

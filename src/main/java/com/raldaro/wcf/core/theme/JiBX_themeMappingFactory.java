package com.raldaro.wcf.core.theme;

import com.raldaro.wcf.core.util.jibx.JiBXBindingFactory;

import org.jibx.runtime.IBindingFactory;

/**
 * Binding factory of the JiBX binding "themeMapping", the one that the JiBX_bindingList strings of its
 * classes name, for theme mappings (read only).
 * It gives jibx-run 1.4.2 what the binding compiler would
 * have: each mapped class or mapping name with its marshaller and unmarshaller (the JiBX_
 * classes and custom marshallers written out in the source) and the root element that selects
 * the class when an element is read by name.
 */
public class JiBX_themeMappingFactory extends JiBXBindingFactory {

    /** Mapped class or mapping name, its unmarshaller, and its root element (null: none). */
    private static final String[][] MAPPINGS = {
        {"com.raldaro.wcf.core.theme.ThemeEntry", "com.raldaro.wcf.core.theme.JiBX_themeMappingThemeEntry_access", "entry"},
        {"com.raldaro.wcf.core.theme.ThemeGroup", "com.raldaro.wcf.core.theme.JiBX_themeMappingThemeGroup_access", "group"},
        {"com.raldaro.wcf.core.theme.ThemeMap", "com.raldaro.wcf.core.theme.JiBX_themeMappingThemeMap_access", "theme-map"},
    };

    private static final IBindingFactory INSTANCE = new JiBX_themeMappingFactory();

    private JiBX_themeMappingFactory() {
        super("themeMapping", READ, null, MAPPINGS);
    }

    /** The one instance, which BindingDirectory gets through this method. */
    public static IBindingFactory getInstance() {
        return INSTANCE;
    }
}

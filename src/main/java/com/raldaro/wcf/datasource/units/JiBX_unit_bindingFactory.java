package com.raldaro.wcf.datasource.units;

import com.raldaro.wcf.core.util.jibx.JiBXBindingFactory;

import org.jibx.runtime.IBindingFactory;

/**
 * Binding factory of the JiBX binding "unit_binding", the one that the JiBX_bindingList strings of its
 * classes name, for the unit definitions that Units reads (read only).
 * It gives jibx-run 1.4.2 what the binding compiler would
 * have: each mapped class or mapping name with its marshaller and unmarshaller (the JiBX_
 * classes and custom marshallers written out in the source) and the root element that selects
 * the class when an element is read by name.
 */
public class JiBX_unit_bindingFactory extends JiBXBindingFactory {

    /** Mapped class or mapping name, its unmarshaller, and its root element (null: none). */
    private static final String[][] MAPPINGS = {
        {"com.raldaro.wcf.datasource.units.UnitConversion", "com.raldaro.wcf.datasource.units.JiBX_unit_bindingUnitConversion_access", "conversion"},
        {"com.raldaro.wcf.datasource.units.UnitGroup", "com.raldaro.wcf.datasource.units.JiBX_unit_bindingUnitGroup_access", "unit-group"},
        {"com.raldaro.wcf.datasource.units.Unit", "com.raldaro.wcf.datasource.units.JiBX_unit_bindingUnit_access", "unit"},
        {"com.raldaro.wcf.datasource.units.Units", "com.raldaro.wcf.datasource.units.JiBX_unit_bindingUnits_access", "unit-definition"},
    };

    private static final IBindingFactory INSTANCE = new JiBX_unit_bindingFactory();

    private JiBX_unit_bindingFactory() {
        super("unit_binding", READ, null, MAPPINGS);
    }

    /** The one instance, which BindingDirectory gets through this method. */
    public static IBindingFactory getInstance() {
        return INSTANCE;
    }
}

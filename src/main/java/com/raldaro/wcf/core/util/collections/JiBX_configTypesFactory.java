package com.raldaro.wcf.core.util.collections;

import com.raldaro.wcf.core.util.jibx.JiBXBindingFactory;

import org.jibx.runtime.IBindingFactory;

/**
 * Binding factory of the JiBX binding "configTypes", the one that the JiBX_bindingList strings of its
 * classes name, for the configuration types that ConfigTypeRegistry reads (read only).
 * It gives jibx-run 1.4.2 what the binding compiler would
 * have: each mapped class or mapping name with its marshaller and unmarshaller (the JiBX_
 * classes and custom marshallers written out in the source) and the root element that selects
 * the class when an element is read by name.
 */
public class JiBX_configTypesFactory extends JiBXBindingFactory {

    /**
     * Mapped class or mapping name, its unmarshaller, and its root element (null: none);
     * the parts named in capitals are the rows that JiBXBindingFactory holds for several bindings.
     */
    private static final String[][] MAPPINGS = table(CONDITIONS, new String[][] {
        {"com.raldaro.wcf.core.module.config.impl.ConfigPropertyImpl", "com.raldaro.wcf.core.module.config.impl.JiBX_configTypesConfigPropertyImpl_access", "property"},
        {"com.raldaro.wcf.core.module.config.impl.ConfigTypeImpl", "com.raldaro.wcf.core.module.config.impl.JiBX_configTypesConfigTypeImpl_access", "type"},
        {"com.raldaro.wcf.core.module.config.impl.EnumConfigTypeImpl", "com.raldaro.wcf.core.module.config.impl.JiBX_configTypesEnumConfigTypeImpl_access", "enum-type"},
        {"com.raldaro.wcf.core.module.config.wcfdo.ConfigTypeRegistry", "com.raldaro.wcf.core.module.config.wcfdo.JiBX_configTypesConfigTypeRegistry_access", "types"},
        {"com.raldaro.wcf.core.module.query.ParameterReferenceImpl", "com.raldaro.wcf.core.module.query.JiBX_configTypesParameterReferenceImpl_access", "parameter-reference"},
        {"com.raldaro.wcf.core.module.references.impl.AssociationCanonicalNameReferenceImpl", "com.raldaro.wcf.core.module.references.impl.JiBX_configTypesAssociationCanonicalNameReferenceImpl_access", "association-canonical-name"},
        {"com.raldaro.wcf.core.module.references.impl.AssociationReferenceImpl", "com.raldaro.wcf.core.module.references.impl.JiBX_configTypesAssociationReferenceImpl_access", "association-ref"},
        {"com.raldaro.wcf.core.module.references.impl.FunctionReferenceImpl", "com.raldaro.wcf.core.module.references.impl.JiBX_configTypesFunctionReferenceImpl_access", "function-ref"},
        {"com.raldaro.wcf.core.module.references.impl.IconReferenceImpl", "com.raldaro.wcf.core.module.references.impl.JiBX_configTypesIconReferenceImpl_access", "icon-ref"},
    }, RENDERERS, RUNTIME_VALUES, new String[][] {
        {"com.raldaro.wcf.core.timerange.CalendarAlignedTimeRange", "com.raldaro.wcf.core.timerange.JiBX_configTypesCalendarAlignedTimeRange_access", "calendar-time-range"},
        {"com.raldaro.wcf.core.timerange.CustomTimeRange", "com.raldaro.wcf.core.timerange.JiBX_configTypesCustomTimeRange_access", "custom-time-range"},
        {"com.raldaro.wcf.core.timerange.LastNTimeRange", "com.raldaro.wcf.core.timerange.JiBX_configTypesLastNTimeRange_access", "lastn-time-range"},
        {"com.raldaro.wcf.core.types.Length", "com.raldaro.wcf.core.types.JiBX_configTypesLength_access", "length"},
        {"com.raldaro.wcf.core.types.RichText", "com.raldaro.wcf.core.types.JiBX_configTypesRichText_access", "rich-text"},
        {"com.raldaro.wcf.data.query.Condition", "com.raldaro.wcf.core.util.collections.JiBX_configTypesCondition_access", null},
        {"java.lang.Object-6", "com.raldaro.wcf.core.util.collections.JiBX_configTypesConfigPropertyDefaultMarshaller6", null},
        {"com.raldaro.wcf.core.util.collections.Pair", "com.raldaro.wcf.core.util.collections.JiBX_configTypesPair_access", "option"},
        {"com.raldaro.wcf.core.component.TimeRange", "com.raldaro.wcf.core.util.collections.JiBX_configTypesTimeRange_access", null},
        {"com.raldaro.wcf.datasupport.util.DataPath", "com.raldaro.wcf.datasupport.util.JiBX_configTypesDataPath_access", "data-path"},
    }, CONTEXT_VALUES, PARAMETERS);

    private static final IBindingFactory INSTANCE = new JiBX_configTypesFactory();

    private JiBX_configTypesFactory() {
        super("configTypes", READ, null, MAPPINGS);
    }

    /** The one instance, which BindingDirectory gets through this method. */
    public static IBindingFactory getInstance() {
        return INSTANCE;
    }
}

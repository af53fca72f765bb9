package com.raldaro.wcf.core.util.collections;

import org.jibx.runtime.IBindingFactory;
import org.jibx.runtime.impl.BindingFactoryBase;

/**
 * Binding factory of the JiBX binding "configTypes", the one that the JiBX_bindingList strings of its
 * classes name, for the configuration types that ConfigTypeRegistry reads (read only).
 * It gives jibx-run 1.4.2 what the binding compiler would
 * have: each mapped class or mapping name with its marshaller and unmarshaller (the JiBX_
 * classes and custom marshallers written out in the source) and the root element that selects
 * the class when an element is read by name.
 */
public class JiBX_configTypesFactory extends BindingFactoryBase {

    /** Mapped class or mapping name, its unmarshaller, and its root element (null: none). */
    private static final String[][] MAPPINGS = {
        {"com.raldaro.wcf.core.conditions.ConditionComparisonImpl", "com.raldaro.wcf.core.conditions.JiBX_configTypesConditionComparisonImpl_access", "comparison"},
        {"com.raldaro.wcf.core.conditions.ConditionInRangeImpl", "com.raldaro.wcf.core.conditions.JiBX_configTypesConditionInRangeImpl_access", "in-range"},
        {"com.raldaro.wcf.core.conditions.ConditionIsNullImpl", "com.raldaro.wcf.core.conditions.JiBX_configTypesConditionIsNullImpl_access", "is-null"},
        {"com.raldaro.wcf.core.conditions.ConditionIsSubTypeImpl", "com.raldaro.wcf.core.conditions.JiBX_configTypesConditionIsSubTypeImpl_access", "is-sub-type"},
        {"com.raldaro.wcf.core.conditions.ConditionNotImpl", "com.raldaro.wcf.core.conditions.JiBX_configTypesConditionNotImpl_access", "not"},
        {"com.raldaro.wcf.core.conditions.ConditionsAndImpl", "com.raldaro.wcf.core.conditions.JiBX_configTypesConditionsAndImpl_access", "and"},
        {"com.raldaro.wcf.core.conditions.ConditionsOrImpl", "com.raldaro.wcf.core.conditions.JiBX_configTypesConditionsOrImpl_access", "or"},
        {"com.raldaro.wcf.core.data.FilterQuery", "com.raldaro.wcf.core.data.JiBX_configTypesFilterQuery_access", "filter-query"},
        {"com.raldaro.wcf.core.module.config.impl.ConfigPropertyImpl", "com.raldaro.wcf.core.module.config.impl.JiBX_configTypesConfigPropertyImpl_access", "property"},
        {"com.raldaro.wcf.core.module.config.impl.ConfigTypeImpl", "com.raldaro.wcf.core.module.config.impl.JiBX_configTypesConfigTypeImpl_access", "type"},
        {"com.raldaro.wcf.core.module.config.impl.EnumConfigTypeImpl", "com.raldaro.wcf.core.module.config.impl.JiBX_configTypesEnumConfigTypeImpl_access", "enum-type"},
        {"com.raldaro.wcf.core.module.config.wcfdo.ConfigTypeRegistry", "com.raldaro.wcf.core.module.config.wcfdo.JiBX_configTypesConfigTypeRegistry_access", "types"},
        {"com.raldaro.wcf.core.module.query.ParameterReferenceImpl", "com.raldaro.wcf.core.module.query.JiBX_configTypesParameterReferenceImpl_access", "parameter-reference"},
        {"com.raldaro.wcf.core.module.references.impl.AssociationCanonicalNameReferenceImpl", "com.raldaro.wcf.core.module.references.impl.JiBX_configTypesAssociationCanonicalNameReferenceImpl_access", "association-canonical-name"},
        {"com.raldaro.wcf.core.module.references.impl.AssociationReferenceImpl", "com.raldaro.wcf.core.module.references.impl.JiBX_configTypesAssociationReferenceImpl_access", "association-ref"},
        {"com.raldaro.wcf.core.module.references.impl.FunctionReferenceImpl", "com.raldaro.wcf.core.module.references.impl.JiBX_configTypesFunctionReferenceImpl_access", "function-ref"},
        {"com.raldaro.wcf.core.module.references.impl.IconReferenceImpl", "com.raldaro.wcf.core.module.references.impl.JiBX_configTypesIconReferenceImpl_access", "icon-ref"},
        {"com.raldaro.wcf.core.module.renderer.DataRendererReference", "com.raldaro.wcf.core.module.renderer.JiBX_configTypesDataRendererReference_access", "data-renderer"},
        {"com.raldaro.wcf.core.module.renderer.ErrorRendererReference", "com.raldaro.wcf.core.module.renderer.JiBX_configTypesErrorRendererReference_access", "error-renderer"},
        {"com.raldaro.wcf.core.module.renderer.NullRendererReference", "com.raldaro.wcf.core.module.renderer.JiBX_configTypesNullRendererReference_access", "null-renderer"},
        {"com.raldaro.wcf.core.module.renderer.RendererReference", "com.raldaro.wcf.core.module.renderer.JiBX_configTypesRendererReference_access", null},
        {"com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue", "com.raldaro.wcf.core.module.runtimevalue.impl.JiBX_configTypesBaseRuntimeValue_access", null},
        {"com.raldaro.wcf.core.module.runtimevalue.impl.ContextRuntimeValueImpl", "com.raldaro.wcf.core.module.runtimevalue.impl.JiBX_configTypesContextRuntimeValueImpl_access", "context-rv"},
        {"com.raldaro.wcf.core.module.runtimevalue.impl.CreateDataObjectRuntimeValueImpl", "com.raldaro.wcf.core.module.runtimevalue.impl.JiBX_configTypesCreateDataObjectRuntimeValueImpl_access", "create-data-object-rv"},
        {"com.raldaro.wcf.core.module.runtimevalue.impl.CreateDataObject", "com.raldaro.wcf.core.module.runtimevalue.impl.JiBX_configTypesCreateDataObject_access", "create-data-object"},
        {"com.raldaro.wcf.core.module.runtimevalue.impl.DataObjectRuntimeValueImpl", "com.raldaro.wcf.core.module.runtimevalue.impl.JiBX_configTypesDataObjectRuntimeValueImpl_access", "data-object-rv"},
        {"com.raldaro.wcf.core.module.runtimevalue.impl.EmbeddedQueryRuntimeValueImpl", "com.raldaro.wcf.core.module.runtimevalue.impl.JiBX_configTypesEmbeddedQueryRuntimeValueImpl_access", "embedded-query-rv"},
        {"com.raldaro.wcf.core.module.runtimevalue.impl.FunctionRuntimeValueImpl", "com.raldaro.wcf.core.module.runtimevalue.impl.JiBX_configTypesFunctionRuntimeValueImpl_access", "function-rv"},
        {"com.raldaro.wcf.core.module.runtimevalue.impl.I18nRuntimeValueImpl", "com.raldaro.wcf.core.module.runtimevalue.impl.JiBX_configTypesI18nRuntimeValueImpl_access", "i18n-rv"},
        {"com.raldaro.wcf.core.module.runtimevalue.impl.IconRuntimeValueImpl", "com.raldaro.wcf.core.module.runtimevalue.impl.JiBX_configTypesIconRuntimeValueImpl_access", "icon-rv"},
        {"com.raldaro.wcf.core.module.runtimevalue.impl.ListRuntimeValueImpl", "com.raldaro.wcf.core.module.runtimevalue.impl.JiBX_configTypesListRuntimeValueImpl_access", "list-rv"},
        {"com.raldaro.wcf.core.module.runtimevalue.impl.NullRuntimeValue", "com.raldaro.wcf.core.module.runtimevalue.impl.JiBX_configTypesNullRuntimeValue_access", "null-rv"},
        {"com.raldaro.wcf.core.module.runtimevalue.impl.QuerySelectionRuntimeValueImpl", "com.raldaro.wcf.core.module.runtimevalue.impl.JiBX_configTypesQuerySelectionRuntimeValueImpl_access", "query-selection-rv"},
        {"com.raldaro.wcf.core.module.runtimevalue.impl.RichTextTemplateRuntimeValueImpl", "com.raldaro.wcf.core.module.runtimevalue.impl.JiBX_configTypesRichTextTemplateRuntimeValueImpl_access", "rich-text-rv"},
        {"com.raldaro.wcf.core.module.runtimevalue.impl.StringRuntimeValueImpl", "com.raldaro.wcf.core.module.runtimevalue.impl.JiBX_configTypesStringRuntimeValueImpl_access", "string-rv"},
        {"com.raldaro.wcf.core.module.runtimevalue.impl.ThemeRuntimeValueImpl", "com.raldaro.wcf.core.module.runtimevalue.impl.JiBX_configTypesThemeRuntimeValueImpl_access", "theme-rv"},
        {"com.raldaro.wcf.core.module.sizing.ComponentSizing", "com.raldaro.wcf.core.module.sizing.JiBX_configTypesComponentSizing_access", "component-sizing"},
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
        {"java.lang.Object-0", "com.raldaro.wcf.core.context.marshaller.ContextValueMarshaller", null},
        {"java.lang.Object-1", "com.raldaro.wcf.core.context.marshaller.ContextValueMarshaller", null},
        {"java.lang.Object-2", "com.raldaro.wcf.core.context.marshaller.ContextValueMarshaller", null},
        {"java.lang.Object-3", "com.raldaro.wcf.core.context.marshaller.ContextValueMarshaller", null},
        {"java.lang.Object-4", "com.raldaro.wcf.core.context.marshaller.ContextValueMarshaller", null},
        {"java.lang.Object-5", "com.raldaro.wcf.core.context.marshaller.ContextValueMarshaller", null},
        {"java.util.List-0", "com.raldaro.wcf.core.module.runtimevalue.impl.ParameterMarshaller", null},
        {"java.util.List-1", "com.raldaro.wcf.core.module.runtimevalue.impl.ParameterMarshaller", null},
        {"java.util.List-2", "com.raldaro.wcf.core.module.runtimevalue.impl.ParameterMarshaller", null},
        {"java.util.List-4", "com.raldaro.wcf.core.module.runtimevalue.impl.ParameterMarshaller", null},
        {"java.util.List-5", "com.raldaro.wcf.core.module.runtimevalue.impl.ParameterMarshaller", null},
        {"java.util.List-6", "com.raldaro.wcf.core.module.runtimevalue.impl.ParameterMarshaller", null},
    };

    private static final IBindingFactory INSTANCE = new JiBX_configTypesFactory();

    private JiBX_configTypesFactory() {
        super("configTypes", 0, 0, "", column(0), column(1), null,
            new String[] {"", "http://www.w3.org/XML/1998/namespace", "http://www.w3.org/2001/XMLSchema-instance"},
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
            blob.append((char) (mapping[2] == null ? 1 : 1));
        }
        return blob.toString();
    }
}

package com.raldaro.wcf.core.settings;

import org.jibx.runtime.IBindingFactory;
import org.jibx.runtime.impl.BindingFactoryBase;

/**
 * Binding factory of the JiBX binding "state", the one that the JiBX_bindingList strings of its
 * classes name, for saved page and view state.
 * It gives jibx-run 1.4.2 what the binding compiler would
 * have: each mapped class or mapping name with its marshaller and unmarshaller (the JiBX_
 * classes and custom marshallers written out in the source) and the root element that selects
 * the class when an element is read by name.
 */
public class JiBX_stateFactory extends BindingFactoryBase {

    /** Mapped class or mapping name, its marshaller and unmarshaller, and its root element (null: none). */
    private static final String[][] MAPPINGS = {
        {"com.raldaro.wcf.core.conditions.ConditionComparisonImpl", "com.raldaro.wcf.core.conditions.JiBX_stateConditionComparisonImpl_access", "comparison"},
        {"com.raldaro.wcf.core.conditions.ConditionInRangeImpl", "com.raldaro.wcf.core.conditions.JiBX_stateConditionInRangeImpl_access", "in-range"},
        {"com.raldaro.wcf.core.conditions.ConditionIsNullImpl", "com.raldaro.wcf.core.conditions.JiBX_stateConditionIsNullImpl_access", "is-null"},
        {"com.raldaro.wcf.core.conditions.ConditionIsSubTypeImpl", "com.raldaro.wcf.core.conditions.JiBX_stateConditionIsSubTypeImpl_access", "is-sub-type"},
        {"com.raldaro.wcf.core.conditions.ConditionNotImpl", "com.raldaro.wcf.core.conditions.JiBX_stateConditionNotImpl_access", "not"},
        {"com.raldaro.wcf.core.conditions.ConditionsAndImpl", "com.raldaro.wcf.core.conditions.JiBX_stateConditionsAndImpl_access", "and"},
        {"com.raldaro.wcf.core.conditions.ConditionsOrImpl", "com.raldaro.wcf.core.conditions.JiBX_stateConditionsOrImpl_access", "or"},
        {"com.raldaro.wcf.core.data.FilterQuery", "com.raldaro.wcf.core.data.JiBX_stateFilterQuery_access", "filter-query"},
        {"com.raldaro.wcf.core.filter.BooleanValue", "com.raldaro.wcf.core.filter.JiBX_stateBooleanValue_access", "boolean-value"},
        {"com.raldaro.wcf.core.filter.DateValue", "com.raldaro.wcf.core.filter.JiBX_stateDateValue_access", "date-value"},
        {"com.raldaro.wcf.core.filter.EnumValue", "com.raldaro.wcf.core.filter.JiBX_stateEnumValue_access", "enum-value"},
        {"com.raldaro.wcf.core.filter.FilterPath", "com.raldaro.wcf.core.filter.JiBX_stateFilterPath_access", "filter-path"},
        {"com.raldaro.wcf.core.filter.FilterValue", "com.raldaro.wcf.core.filter.JiBX_stateFilterValue_access", null},
        {"com.raldaro.wcf.core.filter.ListSizeValue", "com.raldaro.wcf.core.filter.JiBX_stateListSizeValue_access", "list-size-value"},
        {"com.raldaro.wcf.core.filter.NumberValue", "com.raldaro.wcf.core.filter.JiBX_stateNumberValue_access", "number-value"},
        {"com.raldaro.wcf.core.filter.StringValue", "com.raldaro.wcf.core.filter.JiBX_stateStringValue_access", "string-value"},
        {"com.raldaro.wcf.core.module.flow.impl.ActivityManagerReactionImpl", "com.raldaro.wcf.core.module.flow.impl.JiBX_stateActivityManagerReactionImpl_access", "activity-manager"},
        {"com.raldaro.wcf.core.module.flow.impl.ChooseTypeReactionImpl", "com.raldaro.wcf.core.module.flow.impl.JiBX_stateChooseTypeReactionImpl_access", "choose-type"},
        {"com.raldaro.wcf.core.module.flow.impl.ChooseValueReactionImpl", "com.raldaro.wcf.core.module.flow.impl.JiBX_stateChooseValueReactionImpl_access", "choose-value"},
        {"com.raldaro.wcf.core.module.flow.impl.CreateViewReactionImpl", "com.raldaro.wcf.core.module.flow.impl.JiBX_stateCreateViewReactionImpl_access", "create-view"},
        {"com.raldaro.wcf.core.module.flow.impl.DwellReactionImpl", "com.raldaro.wcf.core.module.flow.impl.JiBX_stateDwellReactionImpl_access", "dwell"},
        {"com.raldaro.wcf.core.module.flow.impl.ExternalUrlReactionImpl", "com.raldaro.wcf.core.module.flow.impl.JiBX_stateExternalUrlReactionImpl_access", "external-url"},
        {"com.raldaro.wcf.core.module.flow.impl.InvokeTaskReactionImpl", "com.raldaro.wcf.core.module.flow.impl.JiBX_stateInvokeTaskReactionImpl_access", "invoke-task"},
        {"com.raldaro.wcf.core.module.flow.impl.NOPReactionImpl", "com.raldaro.wcf.core.module.flow.impl.JiBX_stateNOPReactionImpl_access", "nop"},
        {"com.raldaro.wcf.core.module.flow.impl.NewWindowReactionImpl", "com.raldaro.wcf.core.module.flow.impl.JiBX_stateNewWindowReactionImpl_access", "new-window"},
        {"com.raldaro.wcf.core.module.flow.impl.NextPageReactionImpl", "com.raldaro.wcf.core.module.flow.impl.JiBX_stateNextPageReactionImpl_access", "next-page"},
        {"com.raldaro.wcf.core.module.flow.impl.PopupReactionImpl", "com.raldaro.wcf.core.module.flow.impl.JiBX_statePopupReactionImpl_access", "popup"},
        {"com.raldaro.wcf.core.module.flow.impl.PreviousReactionImpl", "com.raldaro.wcf.core.module.flow.impl.JiBX_statePreviousReactionImpl_access", "previous"},
        {"com.raldaro.wcf.core.module.flow.impl.ReactionImpl", "com.raldaro.wcf.core.module.flow.impl.JiBX_stateReactionImpl_access", null},
        {"com.raldaro.wcf.core.module.flow.impl.SelectTaggedViewReactionImpl", "com.raldaro.wcf.core.module.flow.impl.JiBX_stateSelectTaggedViewReactionImpl_access", "select-tagged-view"},
        {"com.raldaro.wcf.core.module.flow.impl.SelectTypeFlowReactionImpl", "com.raldaro.wcf.core.module.flow.impl.JiBX_stateSelectTypeFlowReactionImpl_access", "select-type-flow"},
        {"com.raldaro.wcf.core.module.flow.impl.SequenceReactionImpl", "com.raldaro.wcf.core.module.flow.impl.JiBX_stateSequenceReactionImpl_access", "sequence"},
        {"com.raldaro.wcf.core.module.flow.impl.ShowHelpReactionImpl", "com.raldaro.wcf.core.module.flow.impl.JiBX_stateShowHelpReactionImpl_access", "show-help"},
        {"com.raldaro.wcf.core.module.flow.impl.UpdateReactionImpl", "com.raldaro.wcf.core.module.flow.impl.JiBX_stateUpdateReactionImpl_access", "update"},
        {"com.raldaro.wcf.core.module.query.ParameterReferenceImpl", "com.raldaro.wcf.core.module.query.JiBX_stateParameterReferenceImpl_access", "parameter-reference"},
        {"com.raldaro.wcf.core.module.renderer.DataRendererReference", "com.raldaro.wcf.core.module.renderer.JiBX_stateDataRendererReference_access", "data-renderer"},
        {"com.raldaro.wcf.core.module.renderer.ErrorRendererReference", "com.raldaro.wcf.core.module.renderer.JiBX_stateErrorRendererReference_access", "error-renderer"},
        {"com.raldaro.wcf.core.module.renderer.NullRendererReference", "com.raldaro.wcf.core.module.renderer.JiBX_stateNullRendererReference_access", "null-renderer"},
        {"com.raldaro.wcf.core.module.renderer.RendererReference", "com.raldaro.wcf.core.module.renderer.JiBX_stateRendererReference_access", null},
        {"com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue", "com.raldaro.wcf.core.module.runtimevalue.impl.JiBX_stateBaseRuntimeValue_access", null},
        {"com.raldaro.wcf.core.module.runtimevalue.impl.ContextRuntimeValueImpl", "com.raldaro.wcf.core.module.runtimevalue.impl.JiBX_stateContextRuntimeValueImpl_access", "context-rv"},
        {"com.raldaro.wcf.core.module.runtimevalue.impl.CreateDataObjectRuntimeValueImpl", "com.raldaro.wcf.core.module.runtimevalue.impl.JiBX_stateCreateDataObjectRuntimeValueImpl_access", "create-data-object-rv"},
        {"com.raldaro.wcf.core.module.runtimevalue.impl.CreateDataObject", "com.raldaro.wcf.core.module.runtimevalue.impl.JiBX_stateCreateDataObject_access", "create-data-object"},
        {"com.raldaro.wcf.core.module.runtimevalue.impl.DataObjectRuntimeValueImpl", "com.raldaro.wcf.core.module.runtimevalue.impl.JiBX_stateDataObjectRuntimeValueImpl_access", "data-object-rv"},
        {"com.raldaro.wcf.core.module.runtimevalue.impl.EmbeddedQueryRuntimeValueImpl", "com.raldaro.wcf.core.module.runtimevalue.impl.JiBX_stateEmbeddedQueryRuntimeValueImpl_access", "embedded-query-rv"},
        {"com.raldaro.wcf.core.module.runtimevalue.impl.FunctionRuntimeValueImpl", "com.raldaro.wcf.core.module.runtimevalue.impl.JiBX_stateFunctionRuntimeValueImpl_access", "function-rv"},
        {"com.raldaro.wcf.core.module.runtimevalue.impl.I18nRuntimeValueImpl", "com.raldaro.wcf.core.module.runtimevalue.impl.JiBX_stateI18nRuntimeValueImpl_access", "i18n-rv"},
        {"com.raldaro.wcf.core.module.runtimevalue.impl.IconRuntimeValueImpl", "com.raldaro.wcf.core.module.runtimevalue.impl.JiBX_stateIconRuntimeValueImpl_access", "icon-rv"},
        {"com.raldaro.wcf.core.module.runtimevalue.impl.ListRuntimeValueImpl", "com.raldaro.wcf.core.module.runtimevalue.impl.JiBX_stateListRuntimeValueImpl_access", "list-rv"},
        {"com.raldaro.wcf.core.module.runtimevalue.impl.NullRuntimeValue", "com.raldaro.wcf.core.module.runtimevalue.impl.JiBX_stateNullRuntimeValue_access", "null-rv"},
        {"com.raldaro.wcf.core.module.runtimevalue.impl.QuerySelectionRuntimeValueImpl", "com.raldaro.wcf.core.module.runtimevalue.impl.JiBX_stateQuerySelectionRuntimeValueImpl_access", "query-selection-rv"},
        {"com.raldaro.wcf.core.module.runtimevalue.impl.RichTextTemplateRuntimeValueImpl", "com.raldaro.wcf.core.module.runtimevalue.impl.JiBX_stateRichTextTemplateRuntimeValueImpl_access", "rich-text-rv"},
        {"com.raldaro.wcf.core.module.runtimevalue.impl.StringRuntimeValueImpl", "com.raldaro.wcf.core.module.runtimevalue.impl.JiBX_stateStringRuntimeValueImpl_access", "string-rv"},
        {"com.raldaro.wcf.core.module.runtimevalue.impl.ThemeRuntimeValueImpl", "com.raldaro.wcf.core.module.runtimevalue.impl.JiBX_stateThemeRuntimeValueImpl_access", "theme-rv"},
        {"com.raldaro.wcf.core.module.sizing.ComponentSizing", "com.raldaro.wcf.core.module.sizing.JiBX_stateComponentSizing_access", "component-sizing"},
        {"java.util.Map-1", "com.raldaro.wcf.core.settings.JiBX_stateCaseMarshaller1", null},
        {"java.util.Map-2", "com.raldaro.wcf.core.settings.JiBX_stateCaseMarshaller2", null},
        {"com.raldaro.wcf.core.component.Context-0", "com.raldaro.wcf.core.settings.JiBX_stateRuntimeContextMarshaller0", null},
        {"com.raldaro.wcf.core.settings.SavedState", "com.raldaro.wcf.core.settings.JiBX_stateSavedStateMarshaller", "state"},
        {"com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject", "com.raldaro.wcf.core.settings.JiBX_stateSavedTreeConfigMarshaller", "config"},
        {"com.raldaro.wcf.core.settings.ViewStateImpl", "com.raldaro.wcf.core.settings.JiBX_stateViewStateImpl_access", "view-state"},
        {"com.raldaro.wcf.core.types.Length", "com.raldaro.wcf.core.types.JiBX_stateLength_access", "length"},
        {"com.raldaro.wcf.core.types.RichText", "com.raldaro.wcf.core.types.JiBX_stateRichText_access", "rich-text"},
        {"com.raldaro.wcf.data.query.Condition", "com.raldaro.wcf.core.util.collections.JiBX_stateCondition_access", null},
        {"com.raldaro.wcf.core.component.TimeRange", "com.raldaro.wcf.core.util.collections.JiBX_stateTimeRange_access", null},
        {"com.raldaro.wcf.datasupport.util.DataPath", "com.raldaro.wcf.datasupport.util.JiBX_stateDataPath_access", "data-path"},
        {"com.raldaro.wcf.core.timerange.CalendarAlignedTimeRange", "com.raldaro.wcf.core.timerange.JiBX_moduleCalendarAlignedTimeRange_access", "calendar-time-range"},
        {"com.raldaro.wcf.core.timerange.LastNTimeRange", "com.raldaro.wcf.core.timerange.JiBX_timeRangesLastNTimeRange_access", "lastn-time-range"},
        {"com.raldaro.wcf.core.timerange.CustomTimeRange", "com.raldaro.wcf.core.timerange.JiBX_moduleCustomTimeRange_access", "custom-time-range"},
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
        {"java.util.Map-0", "com.raldaro.wcf.core.context.marshaller.ContextMarshaller", null},
    };

    private static final IBindingFactory INSTANCE = new JiBX_stateFactory();

    private JiBX_stateFactory() {
        super("state", 0, 0, "", column(0), column(1), column(1),
            new String[] {"", "http://www.w3.org/XML/1998/namespace", "http://www.w3.org/2001/XMLSchema-instance"},
            new String[] {"", "xml", "xsi"}, column(2), namespaces(), null, "", "", "", "", "", new String[0]);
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

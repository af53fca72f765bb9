package com.raldaro.wcf.core.util.jibx;

import java.util.Arrays;

import org.jibx.runtime.impl.BindingFactoryBase;

/**
 * Base of the JiBX binding factories written out in the source (JiBX_settingsFactory and the
 * others), which the JiBX_bindingList strings of the bound classes name. From a binding's mapping table it gives
 * jibx-run 1.4.2 what the binding compiler would have: each mapped class or mapping name with its
 * marshaller and unmarshaller (the JiBX_ classes and custom marshallers written out in the source)
 * and the root element that selects the class when an element is read by name. Each factory keeps
 * its name, its table and the static getInstance that BindingDirectory calls on it.
 * The rows that several bindings share stand here once; in them "JiBX_*" stands for "JiBX_" and the
 * name of the binding.
 */
public abstract class JiBXBindingFactory extends BindingFactoryBase {

    /** The binding reads documents: its table gives the unmarshallers. */
    protected static final int READ = 1;

    /** The binding writes documents: its table gives the marshallers, and it has namespace prefixes. */
    protected static final int WRITE = 2;

    /** The conditions and the filter query. */
    protected static final String[][] CONDITIONS = {
        {"com.raldaro.wcf.core.conditions.ConditionComparisonImpl", "com.raldaro.wcf.core.conditions.JiBX_*ConditionComparisonImpl_access", "comparison"},
        {"com.raldaro.wcf.core.conditions.ConditionInRangeImpl", "com.raldaro.wcf.core.conditions.JiBX_*ConditionInRangeImpl_access", "in-range"},
        {"com.raldaro.wcf.core.conditions.ConditionIsNullImpl", "com.raldaro.wcf.core.conditions.JiBX_*ConditionIsNullImpl_access", "is-null"},
        {"com.raldaro.wcf.core.conditions.ConditionIsSubTypeImpl", "com.raldaro.wcf.core.conditions.JiBX_*ConditionIsSubTypeImpl_access", "is-sub-type"},
        {"com.raldaro.wcf.core.conditions.ConditionNotImpl", "com.raldaro.wcf.core.conditions.JiBX_*ConditionNotImpl_access", "not"},
        {"com.raldaro.wcf.core.conditions.ConditionsAndImpl", "com.raldaro.wcf.core.conditions.JiBX_*ConditionsAndImpl_access", "and"},
        {"com.raldaro.wcf.core.conditions.ConditionsOrImpl", "com.raldaro.wcf.core.conditions.JiBX_*ConditionsOrImpl_access", "or"},
        {"com.raldaro.wcf.core.data.FilterQuery", "com.raldaro.wcf.core.data.JiBX_*FilterQuery_access", "filter-query"},
    };

    /** The filter paths and values. */
    protected static final String[][] FILTER_VALUES = {
        {"com.raldaro.wcf.core.filter.BooleanValue", "com.raldaro.wcf.core.filter.JiBX_*BooleanValue_access", "boolean-value"},
        {"com.raldaro.wcf.core.filter.DateValue", "com.raldaro.wcf.core.filter.JiBX_*DateValue_access", "date-value"},
        {"com.raldaro.wcf.core.filter.EnumValue", "com.raldaro.wcf.core.filter.JiBX_*EnumValue_access", "enum-value"},
        {"com.raldaro.wcf.core.filter.FilterPath", "com.raldaro.wcf.core.filter.JiBX_*FilterPath_access", "filter-path"},
        {"com.raldaro.wcf.core.filter.FilterValue", "com.raldaro.wcf.core.filter.JiBX_*FilterValue_access", null},
        {"com.raldaro.wcf.core.filter.ListSizeValue", "com.raldaro.wcf.core.filter.JiBX_*ListSizeValue_access", "list-size-value"},
        {"com.raldaro.wcf.core.filter.NumberValue", "com.raldaro.wcf.core.filter.JiBX_*NumberValue_access", "number-value"},
        {"com.raldaro.wcf.core.filter.StringValue", "com.raldaro.wcf.core.filter.JiBX_*StringValue_access", "string-value"},
    };

    /** The reactions of flows. */
    protected static final String[][] REACTIONS = {
        {"com.raldaro.wcf.core.module.flow.impl.ActivityManagerReactionImpl", "com.raldaro.wcf.core.module.flow.impl.JiBX_*ActivityManagerReactionImpl_access", "activity-manager"},
        {"com.raldaro.wcf.core.module.flow.impl.ChooseTypeReactionImpl", "com.raldaro.wcf.core.module.flow.impl.JiBX_*ChooseTypeReactionImpl_access", "choose-type"},
        {"com.raldaro.wcf.core.module.flow.impl.ChooseValueReactionImpl", "com.raldaro.wcf.core.module.flow.impl.JiBX_*ChooseValueReactionImpl_access", "choose-value"},
        {"com.raldaro.wcf.core.module.flow.impl.CreateViewReactionImpl", "com.raldaro.wcf.core.module.flow.impl.JiBX_*CreateViewReactionImpl_access", "create-view"},
        {"com.raldaro.wcf.core.module.flow.impl.DwellReactionImpl", "com.raldaro.wcf.core.module.flow.impl.JiBX_*DwellReactionImpl_access", "dwell"},
        {"com.raldaro.wcf.core.module.flow.impl.ExternalUrlReactionImpl", "com.raldaro.wcf.core.module.flow.impl.JiBX_*ExternalUrlReactionImpl_access", "external-url"},
        {"com.raldaro.wcf.core.module.flow.impl.InvokeTaskReactionImpl", "com.raldaro.wcf.core.module.flow.impl.JiBX_*InvokeTaskReactionImpl_access", "invoke-task"},
        {"com.raldaro.wcf.core.module.flow.impl.NOPReactionImpl", "com.raldaro.wcf.core.module.flow.impl.JiBX_*NOPReactionImpl_access", "nop"},
        {"com.raldaro.wcf.core.module.flow.impl.NewWindowReactionImpl", "com.raldaro.wcf.core.module.flow.impl.JiBX_*NewWindowReactionImpl_access", "new-window"},
        {"com.raldaro.wcf.core.module.flow.impl.NextPageReactionImpl", "com.raldaro.wcf.core.module.flow.impl.JiBX_*NextPageReactionImpl_access", "next-page"},
        {"com.raldaro.wcf.core.module.flow.impl.PopupReactionImpl", "com.raldaro.wcf.core.module.flow.impl.JiBX_*PopupReactionImpl_access", "popup"},
        {"com.raldaro.wcf.core.module.flow.impl.PreviousReactionImpl", "com.raldaro.wcf.core.module.flow.impl.JiBX_*PreviousReactionImpl_access", "previous"},
        {"com.raldaro.wcf.core.module.flow.impl.ReactionImpl", "com.raldaro.wcf.core.module.flow.impl.JiBX_*ReactionImpl_access", null},
        {"com.raldaro.wcf.core.module.flow.impl.SelectTaggedViewReactionImpl", "com.raldaro.wcf.core.module.flow.impl.JiBX_*SelectTaggedViewReactionImpl_access", "select-tagged-view"},
        {"com.raldaro.wcf.core.module.flow.impl.SelectTypeFlowReactionImpl", "com.raldaro.wcf.core.module.flow.impl.JiBX_*SelectTypeFlowReactionImpl_access", "select-type-flow"},
        {"com.raldaro.wcf.core.module.flow.impl.SequenceReactionImpl", "com.raldaro.wcf.core.module.flow.impl.JiBX_*SequenceReactionImpl_access", "sequence"},
        {"com.raldaro.wcf.core.module.flow.impl.ShowHelpReactionImpl", "com.raldaro.wcf.core.module.flow.impl.JiBX_*ShowHelpReactionImpl_access", "show-help"},
        {"com.raldaro.wcf.core.module.flow.impl.UpdateReactionImpl", "com.raldaro.wcf.core.module.flow.impl.JiBX_*UpdateReactionImpl_access", "update"},
    };

    /** The renderer references. */
    protected static final String[][] RENDERERS = {
        {"com.raldaro.wcf.core.module.renderer.DataRendererReference", "com.raldaro.wcf.core.module.renderer.JiBX_*DataRendererReference_access", "data-renderer"},
        {"com.raldaro.wcf.core.module.renderer.ErrorRendererReference", "com.raldaro.wcf.core.module.renderer.JiBX_*ErrorRendererReference_access", "error-renderer"},
        {"com.raldaro.wcf.core.module.renderer.NullRendererReference", "com.raldaro.wcf.core.module.renderer.JiBX_*NullRendererReference_access", "null-renderer"},
        {"com.raldaro.wcf.core.module.renderer.RendererReference", "com.raldaro.wcf.core.module.renderer.JiBX_*RendererReference_access", null},
    };

    /** The runtime values, then component sizing. */
    protected static final String[][] RUNTIME_VALUES = {
        {"com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue", "com.raldaro.wcf.core.module.runtimevalue.impl.JiBX_*BaseRuntimeValue_access", null},
        {"com.raldaro.wcf.core.module.runtimevalue.impl.ContextRuntimeValueImpl", "com.raldaro.wcf.core.module.runtimevalue.impl.JiBX_*ContextRuntimeValueImpl_access", "context-rv"},
        {"com.raldaro.wcf.core.module.runtimevalue.impl.CreateDataObjectRuntimeValueImpl", "com.raldaro.wcf.core.module.runtimevalue.impl.JiBX_*CreateDataObjectRuntimeValueImpl_access", "create-data-object-rv"},
        {"com.raldaro.wcf.core.module.runtimevalue.impl.CreateDataObject", "com.raldaro.wcf.core.module.runtimevalue.impl.JiBX_*CreateDataObject_access", "create-data-object"},
        {"com.raldaro.wcf.core.module.runtimevalue.impl.DataObjectRuntimeValueImpl", "com.raldaro.wcf.core.module.runtimevalue.impl.JiBX_*DataObjectRuntimeValueImpl_access", "data-object-rv"},
        {"com.raldaro.wcf.core.module.runtimevalue.impl.EmbeddedQueryRuntimeValueImpl", "com.raldaro.wcf.core.module.runtimevalue.impl.JiBX_*EmbeddedQueryRuntimeValueImpl_access", "embedded-query-rv"},
        {"com.raldaro.wcf.core.module.runtimevalue.impl.FunctionRuntimeValueImpl", "com.raldaro.wcf.core.module.runtimevalue.impl.JiBX_*FunctionRuntimeValueImpl_access", "function-rv"},
        {"com.raldaro.wcf.core.module.runtimevalue.impl.I18nRuntimeValueImpl", "com.raldaro.wcf.core.module.runtimevalue.impl.JiBX_*I18nRuntimeValueImpl_access", "i18n-rv"},
        {"com.raldaro.wcf.core.module.runtimevalue.impl.IconRuntimeValueImpl", "com.raldaro.wcf.core.module.runtimevalue.impl.JiBX_*IconRuntimeValueImpl_access", "icon-rv"},
        {"com.raldaro.wcf.core.module.runtimevalue.impl.ListRuntimeValueImpl", "com.raldaro.wcf.core.module.runtimevalue.impl.JiBX_*ListRuntimeValueImpl_access", "list-rv"},
        {"com.raldaro.wcf.core.module.runtimevalue.impl.NullRuntimeValue", "com.raldaro.wcf.core.module.runtimevalue.impl.JiBX_*NullRuntimeValue_access", "null-rv"},
        {"com.raldaro.wcf.core.module.runtimevalue.impl.QuerySelectionRuntimeValueImpl", "com.raldaro.wcf.core.module.runtimevalue.impl.JiBX_*QuerySelectionRuntimeValueImpl_access", "query-selection-rv"},
        {"com.raldaro.wcf.core.module.runtimevalue.impl.RichTextTemplateRuntimeValueImpl", "com.raldaro.wcf.core.module.runtimevalue.impl.JiBX_*RichTextTemplateRuntimeValueImpl_access", "rich-text-rv"},
        {"com.raldaro.wcf.core.module.runtimevalue.impl.StringRuntimeValueImpl", "com.raldaro.wcf.core.module.runtimevalue.impl.JiBX_*StringRuntimeValueImpl_access", "string-rv"},
        {"com.raldaro.wcf.core.module.runtimevalue.impl.ThemeRuntimeValueImpl", "com.raldaro.wcf.core.module.runtimevalue.impl.JiBX_*ThemeRuntimeValueImpl_access", "theme-rv"},
        {"com.raldaro.wcf.core.module.sizing.ComponentSizing", "com.raldaro.wcf.core.module.sizing.JiBX_*ComponentSizing_access", "component-sizing"},
    };

    /** The mappings of context values, which ContextValueMarshaller reads and writes. */
    protected static final String[][] CONTEXT_VALUES = {
        {"java.lang.Object-0", "com.raldaro.wcf.core.context.marshaller.ContextValueMarshaller", null},
        {"java.lang.Object-1", "com.raldaro.wcf.core.context.marshaller.ContextValueMarshaller", null},
        {"java.lang.Object-2", "com.raldaro.wcf.core.context.marshaller.ContextValueMarshaller", null},
        {"java.lang.Object-3", "com.raldaro.wcf.core.context.marshaller.ContextValueMarshaller", null},
        {"java.lang.Object-4", "com.raldaro.wcf.core.context.marshaller.ContextValueMarshaller", null},
        {"java.lang.Object-5", "com.raldaro.wcf.core.context.marshaller.ContextValueMarshaller", null},
    };

    /** The mappings of parameter lists, which ParameterMarshaller reads and writes. */
    protected static final String[][] PARAMETERS = {
        {"java.util.List-0", "com.raldaro.wcf.core.module.runtimevalue.impl.ParameterMarshaller", null},
        {"java.util.List-1", "com.raldaro.wcf.core.module.runtimevalue.impl.ParameterMarshaller", null},
        {"java.util.List-2", "com.raldaro.wcf.core.module.runtimevalue.impl.ParameterMarshaller", null},
        {"java.util.List-4", "com.raldaro.wcf.core.module.runtimevalue.impl.ParameterMarshaller", null},
        {"java.util.List-5", "com.raldaro.wcf.core.module.runtimevalue.impl.ParameterMarshaller", null},
        {"java.util.List-6", "com.raldaro.wcf.core.module.runtimevalue.impl.ParameterMarshaller", null},
    };

    /**
     * Builds the runtime's blobs from the binding's table.
     *
     * @param name      the binding's name
     * @param use       READ, WRITE or both
     * @param namespace the binding's own namespace, in which its root elements stand (null: none)
     * @param mappings  mapped class or mapping name, its marshaller and unmarshaller, and its root element (null: none)
     */
    protected JiBXBindingFactory(String name, int use, String namespace, String[][] mappings) {
        super(name, 0, 0, "", column(mappings, 0, name), (use & READ) == 0 ? null : column(mappings, 1, name),
            (use & WRITE) == 0 ? null : column(mappings, 1, name), namespaces(namespace, false),
            (use & WRITE) == 0 ? null : namespaces(namespace, true), column(mappings, 2, name),
            elementNamespaces(mappings, namespace), null, "", "", "", "", "", new String[0]);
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

    /** The parts of a mapping table, joined in order. */
    protected static String[][] table(String[][]... parts) {
        int length = 0;
        for (String[][] part : parts) {
            length += part.length;
        }
        String[][] table = new String[length][];
        int index = 0;
        for (String[][] part : parts) {
            System.arraycopy(part, 0, table, index, part.length);
            index += part.length;
        }
        return table;
    }

    /** One column of a table as the runtime's blob: values joined by "|", an empty value for none. */
    private static String column(String[][] mappings, int index, String name) {
        StringBuilder blob = new StringBuilder();
        for (int i = 0; i < mappings.length; i++) {
            String value = mappings[i][index];
            blob.append(i == 0 ? "" : "|").append(value == null ? "" : value.replace("JiBX_*", "JiBX_" + name));
        }
        return blob.toString();
    }

    /** The URIs or the prefixes of the namespaces: none, xml, xsi, then the binding's own if it has one (prefix ""). */
    private static String[] namespaces(String namespace, boolean prefixes) {
        String[] names = prefixes ? new String[] {"", "xml", "xsi", ""} : new String[] {"",
            "http://www.w3.org/XML/1998/namespace", "http://www.w3.org/2001/XMLSchema-instance", namespace};
        return namespace == null ? Arrays.copyOf(names, 3) : names;
    }

    /** The element namespaces as the runtime's blob: one character a mapping, the namespace index plus 2 (1: none). */
    private static String elementNamespaces(String[][] mappings, String namespace) {
        StringBuilder blob = new StringBuilder();
        for (String[] mapping : mappings) {
            blob.append((char) (mapping[2] == null || namespace == null ? 1 : 5));
        }
        return blob.toString();
    }
}

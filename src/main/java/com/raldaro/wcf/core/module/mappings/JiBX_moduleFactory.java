/*
 * Builds the JiBX binding factory for the binding named "module" from a single table of mapping
 * rows, and holds that factory as one shared instance. Each row gives a mapped class or mapping
 * name, the class that marshals and unmarshals it, and the root element name or null when it has
 * none. MAPPINGS passes the rows written out here, interleaved with the row groups that
 * JiBXBindingFactory shares across bindings, through table(...). The constructor hands that result
 * to the superclass, and getInstance returns the one object built while the class is initialized.
 * Because static fields are initialized in source order, MAPPINGS must be declared before
 * INSTANCE.
 */
package com.raldaro.wcf.core.module.mappings;

import com.raldaro.wcf.core.util.jibx.JiBXBindingFactory;

import org.jibx.runtime.IBindingFactory;

/**
 * Binding factory of the JiBX binding "module", the one that the JiBX_bindingList strings of its
 * classes name, for module files (modules of the cartridges and the user modules).
 * It gives jibx-run 1.4.2 what the binding compiler would
 * have: each mapped class or mapping name with its marshaller and unmarshaller (the JiBX_
 * classes and custom marshallers written out in the source) and the root element that selects
 * the class when an element is read by name.
 */
public class JiBX_moduleFactory extends JiBXBindingFactory {

    /**
     * Mapped class or mapping name, its marshaller and unmarshaller, and its root element (null: none);
     * the parts named in capitals are the rows that JiBXBindingFactory holds for several bindings.
     */
    private static final String[][] MAPPINGS = table(new String[][] {
        {"com.raldaro.wcf.core.conditions.AggregationImpl", "com.raldaro.wcf.core.conditions.JiBX_moduleAggregationImpl_access", "aggregation"},
    }, CONDITIONS, FILTER_VALUES, new String[][] {
        {"com.raldaro.wcf.core.module.MapEntry", "com.raldaro.wcf.core.module.JiBX_moduleMapEntry_access", "map-entry"},
        {"com.raldaro.wcf.core.module.Size", "com.raldaro.wcf.core.module.JiBX_moduleSize_access", "size"},
        {"com.raldaro.wcf.core.module.association.ActionAssociation", "com.raldaro.wcf.core.module.association.JiBX_moduleActionAssociation_access", "action-association"},
        {"com.raldaro.wcf.core.module.association.AlarmAssociation", "com.raldaro.wcf.core.module.association.JiBX_moduleAlarmAssociation_access", "alarm-association"},
        {"com.raldaro.wcf.core.module.association.BaseAssociation", "com.raldaro.wcf.core.module.association.JiBX_moduleBaseAssociation_access", "association"},
        {"com.raldaro.wcf.core.module.association.CategoryAssociation", "com.raldaro.wcf.core.module.association.JiBX_moduleCategoryAssociation_access", "category-association"},
        {"com.raldaro.wcf.core.module.association.CustomizableAssociation", "com.raldaro.wcf.core.module.association.JiBX_moduleCustomizableAssociation_access", "custom-association"},
        {"com.raldaro.wcf.core.module.association.DomainAssociation", "com.raldaro.wcf.core.module.association.JiBX_moduleDomainAssociation_access", "domain-association"},
        {"com.raldaro.wcf.core.module.association.QuestionAssociation", "com.raldaro.wcf.core.module.association.JiBX_moduleQuestionAssociation_access", "question-association"},
        {"com.raldaro.wcf.core.module.association.SimpleAssociation", "com.raldaro.wcf.core.module.association.JiBX_moduleSimpleAssociation_access", null},
        {"com.raldaro.wcf.core.module.association.TabAssociation", "com.raldaro.wcf.core.module.association.JiBX_moduleTabAssociation_access", "tab-association"},
        {"com.raldaro.wcf.core.module.association.TagAssociation", "com.raldaro.wcf.core.module.association.JiBX_moduleTagAssociation_access", null},
        {"com.raldaro.wcf.core.module.base.BaseEntity", "com.raldaro.wcf.core.module.base.JiBX_moduleBaseEntity_access", null},
        {"com.raldaro.wcf.core.module.base.BaseForwardReference", "com.raldaro.wcf.core.module.base.JiBX_moduleBaseForwardReference_access", null},
        {"com.raldaro.wcf.core.module.base.ContextInputImpl", "com.raldaro.wcf.core.module.base.JiBX_moduleContextInputImpl_access", "entry"},
        {"com.raldaro.wcf.core.module.base.IconImpl", "com.raldaro.wcf.core.module.base.JiBX_moduleIconImpl_access", "icon"},
        {"com.raldaro.wcf.core.module.base.ModuleImpl", "com.raldaro.wcf.core.module.base.JiBX_moduleModuleImpl_access", "module"},
        {"com.raldaro.wcf.core.module.flow.impl.ActionImpl", "com.raldaro.wcf.core.module.flow.impl.JiBX_moduleActionImpl_access", "on"},
        {"com.raldaro.wcf.core.module.flow.impl.ActivityManagerReactionImpl", "com.raldaro.wcf.core.module.flow.impl.JiBX_moduleActivityManagerReactionImpl_access", "activity-manager"},
        {"com.raldaro.wcf.core.module.flow.impl.ChooseTypeReactionImpl", "com.raldaro.wcf.core.module.flow.impl.JiBX_moduleChooseTypeReactionImpl_access", "choose-type"},
        {"com.raldaro.wcf.core.module.flow.impl.ChooseValueReactionImpl", "com.raldaro.wcf.core.module.flow.impl.JiBX_moduleChooseValueReactionImpl_access", "choose-value"},
        {"com.raldaro.wcf.core.module.flow.impl.CreateViewReactionImpl", "com.raldaro.wcf.core.module.flow.impl.JiBX_moduleCreateViewReactionImpl_access", "create-view"},
        {"com.raldaro.wcf.core.module.flow.impl.DwellReactionImpl", "com.raldaro.wcf.core.module.flow.impl.JiBX_moduleDwellReactionImpl_access", "dwell"},
        {"com.raldaro.wcf.core.module.flow.impl.ExternalUrlReactionImpl", "com.raldaro.wcf.core.module.flow.impl.JiBX_moduleExternalUrlReactionImpl_access", "external-url"},
        {"com.raldaro.wcf.core.module.flow.impl.FlowImpl", "com.raldaro.wcf.core.module.flow.impl.JiBX_moduleFlowImpl_access", "flow"},
        {"com.raldaro.wcf.core.module.flow.impl.InvokeTaskReactionImpl", "com.raldaro.wcf.core.module.flow.impl.JiBX_moduleInvokeTaskReactionImpl_access", "invoke-task"},
        {"com.raldaro.wcf.core.module.flow.impl.NOPReactionImpl", "com.raldaro.wcf.core.module.flow.impl.JiBX_moduleNOPReactionImpl_access", "nop"},
        {"com.raldaro.wcf.core.module.flow.impl.NewWindowReactionImpl", "com.raldaro.wcf.core.module.flow.impl.JiBX_moduleNewWindowReactionImpl_access", "new-window"},
        {"com.raldaro.wcf.core.module.flow.impl.NextPageReactionImpl", "com.raldaro.wcf.core.module.flow.impl.JiBX_moduleNextPageReactionImpl_access", "next-page"},
        {"com.raldaro.wcf.core.module.flow.impl.PopupReactionImpl", "com.raldaro.wcf.core.module.flow.impl.JiBX_modulePopupReactionImpl_access", "popup"},
        {"com.raldaro.wcf.core.module.flow.impl.PreviousReactionImpl", "com.raldaro.wcf.core.module.flow.impl.JiBX_modulePreviousReactionImpl_access", "previous"},
        {"com.raldaro.wcf.core.module.flow.impl.ReactionImpl", "com.raldaro.wcf.core.module.flow.impl.JiBX_moduleReactionImpl_access", null},
        {"com.raldaro.wcf.core.module.flow.impl.SelectTaggedViewReactionImpl", "com.raldaro.wcf.core.module.flow.impl.JiBX_moduleSelectTaggedViewReactionImpl_access", "select-tagged-view"},
        {"com.raldaro.wcf.core.module.flow.impl.SelectTypeFlowReactionImpl", "com.raldaro.wcf.core.module.flow.impl.JiBX_moduleSelectTypeFlowReactionImpl_access", "select-type-flow"},
        {"com.raldaro.wcf.core.module.flow.impl.SequenceReactionImpl", "com.raldaro.wcf.core.module.flow.impl.JiBX_moduleSequenceReactionImpl_access", "sequence"},
        {"com.raldaro.wcf.core.module.flow.impl.ShowHelpReactionImpl", "com.raldaro.wcf.core.module.flow.impl.JiBX_moduleShowHelpReactionImpl_access", "show-help"},
        {"com.raldaro.wcf.core.module.flow.impl.UpdateReactionImpl", "com.raldaro.wcf.core.module.flow.impl.JiBX_moduleUpdateReactionImpl_access", "update"},
        {"com.raldaro.wcf.core.module.function.FunctionInput", "com.raldaro.wcf.core.module.function.JiBX_moduleFunctionInput_access", "input"},
        {"com.raldaro.wcf.core.module.function.impl.AbstractFunction", "com.raldaro.wcf.core.module.function.impl.JiBX_moduleAbstractFunction_access", null},
        {"com.raldaro.wcf.core.module.function.impl.JavaImpl", "com.raldaro.wcf.core.module.function.impl.JiBX_moduleJavaImpl_access", "java-function"},
        {"com.raldaro.wcf.core.module.function.impl.MapFunctionImpl", "com.raldaro.wcf.core.module.function.impl.JiBX_moduleMapFunctionImpl_access", "map-function"},
        {"com.raldaro.wcf.core.module.function.impl.ScriptImpl", "com.raldaro.wcf.core.module.function.impl.JiBX_moduleScriptImpl_access", "script-function"},
        {"com.raldaro.wcf.core.module.function.impl.ScriptMapImpl", "com.raldaro.wcf.core.module.function.impl.JiBX_moduleScriptMapImpl_access", "script-map-function"},
        {"java.util.Map-1", "com.raldaro.wcf.core.module.mappings.JiBX_moduleCaseMarshaller1", null},
        {"java.util.Map-2", "com.raldaro.wcf.core.module.mappings.JiBX_moduleCaseMarshaller2", null},
        {"com.raldaro.wcf.core.module.base.ComponentEntityContext-0", "com.raldaro.wcf.core.module.mappings.JiBX_moduleComponentEntityContextMarshaller0", null},
        {"com.raldaro.wcf.core.module.base.ComponentEntityContext-1", "com.raldaro.wcf.core.module.mappings.JiBX_moduleComponentEntityContextMarshaller1", null},
        {"java.util.Map-3", "com.raldaro.wcf.core.module.mappings.JiBX_moduleMappingMarshaller3", null},
        {"java.util.Map-5", "com.raldaro.wcf.core.module.mappings.JiBX_moduleMappingMarshaller5", null},
        {"java.util.Map-6", "com.raldaro.wcf.core.module.mappings.JiBX_moduleMappingMarshaller6", null},
        {"com.raldaro.wcf.core.module.mappings.PropertyMappingImpl", "com.raldaro.wcf.core.module.mappings.JiBX_modulePropertyMappingImpl_access", "property"},
        {"com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject-0", "com.raldaro.wcf.core.module.mappings.JiBX_moduleSavedTreeConfigMarshaller0", null},
        {"com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject", "com.raldaro.wcf.core.module.mappings.JiBX_moduleTreeConfigMarshaller", "config"},
        {"com.raldaro.wcf.core.module.mappings.TypeMappingImpl", "com.raldaro.wcf.core.module.mappings.JiBX_moduleTypeMappingImpl_access", "type-mapping"},
        {"com.raldaro.wcf.core.module.mappings.UnitMappingImpl", "com.raldaro.wcf.core.module.mappings.JiBX_moduleUnitMappingImpl_access", "unit-mapping"},
        {"com.raldaro.wcf.core.module.query.DataSourceRootReferenceImpl", "com.raldaro.wcf.core.module.query.JiBX_moduleDataSourceRootReferenceImpl_access", "datasource-root-reference"},
        {"com.raldaro.wcf.core.module.query.DerivedQueryEntityImpl", "com.raldaro.wcf.core.module.query.JiBX_moduleDerivedQueryEntityImpl_access", "derived-query"},
        {"com.raldaro.wcf.core.module.query.NormalQueryEntityImpl", "com.raldaro.wcf.core.module.query.JiBX_moduleNormalQueryEntityImpl_access", "query"},
        {"com.raldaro.wcf.core.module.query.ParameterReferenceImpl", "com.raldaro.wcf.core.module.query.JiBX_moduleParameterReferenceImpl_access", "parameter-reference"},
        {"com.raldaro.wcf.core.module.query.QueryEntityImpl", "com.raldaro.wcf.core.module.query.JiBX_moduleQueryEntityImpl_access", null},
        {"com.raldaro.wcf.core.module.query.SyntheticPathImpl", "com.raldaro.wcf.core.module.query.JiBX_moduleSyntheticPathImpl_access", "synthetic-path"},
        {"com.raldaro.wcf.core.module.references.impl.AssociationCanonicalNameReferenceImpl", "com.raldaro.wcf.core.module.references.impl.JiBX_moduleAssociationCanonicalNameReferenceImpl_access", "association-canonical-name"},
        {"com.raldaro.wcf.core.module.references.impl.AssociationReferenceImpl", "com.raldaro.wcf.core.module.references.impl.JiBX_moduleAssociationReferenceImpl_access", "association-ref"},
        {"com.raldaro.wcf.core.module.references.impl.FunctionReferenceImpl", "com.raldaro.wcf.core.module.references.impl.JiBX_moduleFunctionReferenceImpl_access", "function-ref"},
        {"com.raldaro.wcf.core.module.references.impl.IconReferenceImpl", "com.raldaro.wcf.core.module.references.impl.JiBX_moduleIconReferenceImpl_access", "icon-ref"},
        {"com.raldaro.wcf.core.module.references.impl.ViewReferenceImpl", "com.raldaro.wcf.core.module.references.impl.JiBX_moduleViewReferenceImpl_access", "view-ref"},
    }, RENDERERS, new String[][] {
        {"com.raldaro.wcf.core.module.renderer.impl.RendererEntityImpl", "com.raldaro.wcf.core.module.renderer.impl.JiBX_moduleRendererEntityImpl_access", "renderer"},
    }, RUNTIME_VALUES, new String[][] {
        {"com.raldaro.wcf.core.module.task.TaskImpl", "com.raldaro.wcf.core.module.task.JiBX_moduleTaskImpl_access", "task"},
        {"com.raldaro.wcf.core.module.view.impl.AbstractView", "com.raldaro.wcf.core.module.view.impl.JiBX_moduleAbstractView_access", null},
        {"com.raldaro.wcf.core.module.view.impl.CompositeViewImpl", "com.raldaro.wcf.core.module.view.impl.JiBX_moduleCompositeViewImpl_access", "composite-view"},
        {"com.raldaro.wcf.core.module.view.impl.ViewForwardReference", "com.raldaro.wcf.core.module.view.impl.JiBX_moduleViewForwardReference_access", "view-fwd-ref"},
        {"com.raldaro.wcf.core.module.view.impl.ViewImpl", "com.raldaro.wcf.core.module.view.impl.JiBX_moduleViewImpl_access", "view"},
        {"com.raldaro.wcf.core.module.view.impl.WindowImpl", "com.raldaro.wcf.core.module.view.impl.JiBX_moduleWindowImpl_access", "window"},
        {"com.raldaro.wcf.core.timerange.CalendarAlignedTimeRange", "com.raldaro.wcf.core.timerange.JiBX_moduleCalendarAlignedTimeRange_access", "calendar-time-range"},
        {"com.raldaro.wcf.core.timerange.CustomTimeRange", "com.raldaro.wcf.core.timerange.JiBX_moduleCustomTimeRange_access", "custom-time-range"},
        {"com.raldaro.wcf.core.types.Length", "com.raldaro.wcf.core.types.JiBX_moduleLength_access", "length"},
        {"com.raldaro.wcf.core.types.RichText", "com.raldaro.wcf.core.types.JiBX_moduleRichText_access", "rich-text"},
        {"com.raldaro.wcf.data.query.Condition", "com.raldaro.wcf.core.util.collections.JiBX_moduleCondition_access", null},
        {"com.raldaro.wcf.core.component.TimeRange", "com.raldaro.wcf.core.util.collections.JiBX_moduleTimeRange_access", null},
        {"com.raldaro.wcf.datasupport.util.DataPath", "com.raldaro.wcf.datasupport.util.JiBX_moduleDataPath_access", "data-path"},
    }, CONTEXT_VALUES, new String[][] {
        {"java.lang.Object-10", "com.raldaro.wcf.core.context.marshaller.ContextValueMarshaller", null},
        {"java.lang.Object-8", "com.raldaro.wcf.core.module.function.MapEntryMarshaller", null},
        {"com.raldaro.wcf.data.query.DataReference-0", "com.raldaro.wcf.core.context.marshaller.ContextValueMarshaller", null},
    }, PARAMETERS, new String[][] {
        {"java.util.Map-0", "com.raldaro.wcf.core.context.marshaller.ContextMarshaller", null},
        {"java.util.Map-4", "com.raldaro.wcf.core.context.marshaller.ContextMarshaller", null},
        {"com.raldaro.wcf.core.timerange.LastNTimeRange", "com.raldaro.wcf.core.timerange.JiBX_timeRangesLastNTimeRange_access", "lastn-time-range"},
    });

    /**
     * Created eagerly while the class is initialized, and only after MAPPINGS, since fields
     * initialize in the order they are written. If this line were moved above MAPPINGS, the
     * constructor would run while MAPPINGS was still null and the superclass would receive null
     * instead of the rows. Class initialization also means no locking is needed when several
     * threads call getInstance first.
     */
    private static final IBindingFactory INSTANCE = new JiBX_moduleFactory();

    /**
     * Private, so INSTANCE above is the only object of this class that is ever created; other code
     * reaches it only through getInstance.
     */
    private JiBX_moduleFactory() {
        // Passes the binding name, the READ and WRITE flags combined with a bitwise or, null as
        // the third argument, and the assembled rows. Rows that name the same marshaller class,
        // such as the two that use ContextMarshaller, remain separate entries because they map
        // different names.
        super("module", READ | WRITE, null, MAPPINGS);
    }

    /** The one instance, which BindingDirectory gets through this method. */
    public static IBindingFactory getInstance() {
        // Every call returns the same object, so callers share one factory and the table is built
        // only once.
        return INSTANCE;
    }
}

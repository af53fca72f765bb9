package com.raldaro.wcf.core.settings;

import com.raldaro.wcf.core.util.jibx.JiBXBindingFactory;

import org.jibx.runtime.IBindingFactory;

/**
 * Binding factory of the JiBX binding "state", the one that the JiBX_bindingList strings of its
 * classes name, for saved page and view state.
 * It gives jibx-run 1.4.2 what the binding compiler would
 * have: each mapped class or mapping name with its marshaller and unmarshaller (the JiBX_
 * classes and custom marshallers written out in the source) and the root element that selects
 * the class when an element is read by name.
 */
public class JiBX_stateFactory extends JiBXBindingFactory {

    /**
     * Mapped class or mapping name, its marshaller and unmarshaller, and its root element (null: none);
     * the parts named in capitals are the rows that JiBXBindingFactory holds for several bindings.
     */
    private static final String[][] MAPPINGS = table(CONDITIONS, FILTER_VALUES, REACTIONS, new String[][] {
        {"com.raldaro.wcf.core.module.query.ParameterReferenceImpl", "com.raldaro.wcf.core.module.query.JiBX_stateParameterReferenceImpl_access", "parameter-reference"},
    }, RENDERERS, RUNTIME_VALUES, new String[][] {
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
    }, CONTEXT_VALUES, PARAMETERS, new String[][] {
        {"java.util.Map-0", "com.raldaro.wcf.core.context.marshaller.ContextMarshaller", null},
    });

    private static final IBindingFactory INSTANCE = new JiBX_stateFactory();

    private JiBX_stateFactory() {
        super("state", READ | WRITE, null, MAPPINGS);
    }

    /** The one instance, which BindingDirectory gets through this method. */
    public static IBindingFactory getInstance() {
        return INSTANCE;
    }
}

package com.raldaro.wcf.core.settings;

import com.raldaro.wcf.core.util.jibx.JiBXBindingFactory;

import org.jibx.runtime.IBindingFactory;

/**
 * Binding factory of the JiBX binding "settings", the one that the JiBX_bindingList strings of its
 * classes name, for the global, site and user settings (wcf-settings.xml) and saved bookmarks.
 * It gives jibx-run 1.4.2 what the binding compiler would
 * have: each mapped class or mapping name with its marshaller and unmarshaller (the JiBX_
 * classes and custom marshallers written out in the source) and the root element that selects
 * the class when an element is read by name.
 */
public class JiBX_settingsFactory extends JiBXBindingFactory {

    /**
     * Mapped class or mapping name, its marshaller and unmarshaller, and its root element (null: none);
     * the parts named in capitals are the rows that JiBXBindingFactory holds for several bindings.
     */
    private static final String[][] MAPPINGS = table(CONDITIONS, FILTER_VALUES, REACTIONS, new String[][] {
        {"com.raldaro.wcf.core.module.query.ParameterReferenceImpl", "com.raldaro.wcf.core.module.query.JiBX_settingsParameterReferenceImpl_access", "parameter-reference"},
    }, RENDERERS, RUNTIME_VALUES, new String[][] {
        {"com.raldaro.wcf.core.settings.Bookmark", "com.raldaro.wcf.core.settings.JiBX_settingsBookmark_access", "bookmark"},
        {"java.util.Map-1", "com.raldaro.wcf.core.settings.JiBX_settingsCaseMarshaller1", null},
        {"java.util.Map-2", "com.raldaro.wcf.core.settings.JiBX_settingsCaseMarshaller2", null},
        {"com.raldaro.wcf.core.settings.CustomSettings", "com.raldaro.wcf.core.settings.JiBX_settingsCustomSettings_access", "settings"},
        {"com.raldaro.wcf.core.settings.OptionsDataObject-0", "com.raldaro.wcf.core.settings.JiBX_settingsOptionsMarshaller0", null},
        {"com.raldaro.wcf.core.settings.SimpleState", "com.raldaro.wcf.core.settings.JiBX_settingsPageStateMarshaller", "state"},
        {"com.raldaro.wcf.core.settings.PageState-0", "com.raldaro.wcf.core.settings.JiBX_settingsPageStateMarshaller0", null},
        {"com.raldaro.wcf.core.component.Context-0", "com.raldaro.wcf.core.settings.JiBX_settingsRuntimeContextMarshaller0", null},
        {"com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject", "com.raldaro.wcf.core.settings.JiBX_settingsSavedTreeConfigMarshaller", "config"},
        {"java.util.Map-3", "com.raldaro.wcf.core.settings.JiBX_settingsStringMapMarshaller3", null},
        {"java.util.Map-4", "com.raldaro.wcf.core.settings.JiBX_settingsStringMapMarshaller4", null},
        {"java.util.Map-5", "com.raldaro.wcf.core.settings.JiBX_settingsStringMapMarshaller5", null},
        {"java.util.Map-6", "com.raldaro.wcf.core.settings.JiBX_settingsStringMapMarshaller6", null},
        {"java.util.Map-7", "com.raldaro.wcf.core.settings.JiBX_settingsStringMapMarshaller7", null},
        {"com.raldaro.wcf.core.settings.ViewStateImpl", "com.raldaro.wcf.core.settings.JiBX_settingsViewStateImpl_access", "view-state"},
        {"com.raldaro.wcf.core.types.Length", "com.raldaro.wcf.core.types.JiBX_settingsLength_access", "length"},
        {"com.raldaro.wcf.core.types.RichText", "com.raldaro.wcf.core.types.JiBX_settingsRichText_access", "rich-text"},
        {"com.raldaro.wcf.data.query.Condition", "com.raldaro.wcf.core.util.collections.JiBX_settingsCondition_access", null},
        {"com.raldaro.wcf.core.component.TimeRange", "com.raldaro.wcf.core.util.collections.JiBX_settingsTimeRange_access", null},
        {"com.raldaro.wcf.datasupport.util.DataPath", "com.raldaro.wcf.datasupport.util.JiBX_settingsDataPath_access", "data-path"},
        {"com.raldaro.wcf.core.timerange.CalendarAlignedTimeRange", "com.raldaro.wcf.core.timerange.JiBX_moduleCalendarAlignedTimeRange_access", "calendar-time-range"},
        {"com.raldaro.wcf.core.timerange.LastNTimeRange", "com.raldaro.wcf.core.timerange.JiBX_timeRangesLastNTimeRange_access", "lastn-time-range"},
        {"com.raldaro.wcf.core.timerange.CustomTimeRange", "com.raldaro.wcf.core.timerange.JiBX_moduleCustomTimeRange_access", "custom-time-range"},
    }, CONTEXT_VALUES, PARAMETERS, new String[][] {
        {"java.util.Map-0", "com.raldaro.wcf.core.context.marshaller.ContextMarshaller", null},
    });

    private static final IBindingFactory INSTANCE = new JiBX_settingsFactory();

    private JiBX_settingsFactory() {
        super("settings", READ | WRITE, null, MAPPINGS);
    }

    /** The one instance, which BindingDirectory gets through this method. */
    public static IBindingFactory getInstance() {
        return INSTANCE;
    }
}

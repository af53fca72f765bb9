package com.raldaro.wcf.core.timerange;

import com.raldaro.wcf.core.util.jibx.JiBXBindingFactory;

import org.jibx.runtime.IBindingFactory;

/**
 * Binding factory of the JiBX binding "timeRanges", the one that the JiBX_bindingList strings of its
 * classes name, for the time range lists that TimeRangeManager keeps.
 * It gives jibx-run 1.4.2 what the binding compiler would
 * have: each mapped class or mapping name with its marshaller and unmarshaller (the JiBX_
 * classes and custom marshallers written out in the source) and the root element that selects
 * the class when an element is read by name.
 */
public class JiBX_timeRangesFactory extends JiBXBindingFactory {

    /** Mapped class or mapping name, its marshaller and unmarshaller, and its root element (null: none). */
    private static final String[][] MAPPINGS = {
        {"com.raldaro.wcf.core.module.references.impl.AssociationReferenceImpl", "com.raldaro.wcf.core.module.references.impl.JiBX_timeRangesAssociationReferenceImpl_access", "association-ref"},
        {"com.raldaro.wcf.core.module.references.impl.FunctionReferenceImpl", "com.raldaro.wcf.core.module.references.impl.JiBX_timeRangesFunctionReferenceImpl_access", "function-ref"},
        {"com.raldaro.wcf.core.module.references.impl.IconReferenceImpl", "com.raldaro.wcf.core.module.references.impl.JiBX_timeRangesIconReferenceImpl_access", "icon-ref"},
        {"com.raldaro.wcf.core.module.renderer.DataRendererReference", "com.raldaro.wcf.core.module.renderer.JiBX_timeRangesDataRendererReference_access", "data-renderer"},
        {"com.raldaro.wcf.core.module.renderer.ErrorRendererReference", "com.raldaro.wcf.core.module.renderer.JiBX_timeRangesErrorRendererReference_access", "error-renderer"},
        {"com.raldaro.wcf.core.module.renderer.NullRendererReference", "com.raldaro.wcf.core.module.renderer.JiBX_timeRangesNullRendererReference_access", "null-renderer"},
        {"com.raldaro.wcf.core.module.renderer.RendererReference", "com.raldaro.wcf.core.module.renderer.JiBX_timeRangesRendererReference_access", null},
        {"com.raldaro.wcf.core.module.sizing.ComponentSizing", "com.raldaro.wcf.core.module.sizing.JiBX_timeRangesComponentSizing_access", "component-sizing"},
        {"com.raldaro.wcf.core.timerange.CalendarAlignedTimeRange", "com.raldaro.wcf.core.timerange.JiBX_timeRangesCalendarAlignedTimeRange_access", "calendar-time-range"},
        {"com.raldaro.wcf.core.timerange.CustomTimeRange", "com.raldaro.wcf.core.timerange.JiBX_timeRangesCustomTimeRange_access", "custom-time-range"},
        {"com.raldaro.wcf.core.timerange.LastNTimeRange", "com.raldaro.wcf.core.timerange.JiBX_timeRangesLastNTimeRange_access", "lastn-time-range"},
        {"com.raldaro.wcf.core.timerange.TimeRangeList", "com.raldaro.wcf.core.timerange.JiBX_timeRangesTimeRangeList_access", "time-ranges"},
        {"com.raldaro.wcf.core.types.Length", "com.raldaro.wcf.core.types.JiBX_timeRangesLength_access", "length"},
        {"com.raldaro.wcf.core.types.RichText", "com.raldaro.wcf.core.types.JiBX_timeRangesRichText_access", "rich-text"},
        {"com.raldaro.wcf.core.component.TimeRange", "com.raldaro.wcf.core.util.collections.JiBX_timeRangesTimeRange_access", null},
    };

    private static final IBindingFactory INSTANCE = new JiBX_timeRangesFactory();

    private JiBX_timeRangesFactory() {
        super("timeRanges", READ | WRITE, null, MAPPINGS);
    }

    /** The one instance, which BindingDirectory gets through this method. */
    public static IBindingFactory getInstance() {
        return INSTANCE;
    }
}

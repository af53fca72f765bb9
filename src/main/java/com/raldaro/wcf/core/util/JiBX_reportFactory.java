package com.raldaro.wcf.core.util;

import com.raldaro.wcf.core.util.jibx.JiBXBindingFactory;

import org.jibx.runtime.IBindingFactory;

/**
 * Binding factory of the JiBX binding "report", the one that the JiBX_bindingList strings of its
 * classes name, for report parameters (ReportParams).
 * It gives jibx-run 1.4.2 what the binding compiler would
 * have: each mapped class or mapping name with its marshaller and unmarshaller (the JiBX_
 * classes and custom marshallers written out in the source) and the root element that selects
 * the class when an element is read by name.
 */
public class JiBX_reportFactory extends JiBXBindingFactory {

    /**
     * Mapped class or mapping name, its marshaller and unmarshaller, and its root element (null: none);
     * the parts named in capitals are the rows that JiBXBindingFactory holds for several bindings.
     */
    private static final String[][] MAPPINGS = table(CONDITIONS, new String[][] {
        {"com.raldaro.wcf.core.module.query.ParameterReferenceImpl", "com.raldaro.wcf.core.module.query.JiBX_reportParameterReferenceImpl_access", "parameter-reference"},
        {"com.raldaro.wcf.core.module.references.impl.AssociationCanonicalNameReferenceImpl", "com.raldaro.wcf.core.module.references.impl.JiBX_reportAssociationCanonicalNameReferenceImpl_access", "association-canonical-name"},
        {"com.raldaro.wcf.core.module.references.impl.AssociationReferenceImpl", "com.raldaro.wcf.core.module.references.impl.JiBX_reportAssociationReferenceImpl_access", "association-ref"},
        {"com.raldaro.wcf.core.module.references.impl.FunctionReferenceImpl", "com.raldaro.wcf.core.module.references.impl.JiBX_reportFunctionReferenceImpl_access", "function-ref"},
    }, RENDERERS, RUNTIME_VALUES, new String[][] {
        {"com.raldaro.wcf.core.types.Length", "com.raldaro.wcf.core.types.JiBX_reportLength_access", "length"},
        {"com.raldaro.wcf.core.types.RichText", "com.raldaro.wcf.core.types.JiBX_reportRichText_access", "rich-text"},
        {"java.util.LinkedHashMap", "com.raldaro.wcf.core.util.JiBX_reportContextMarshaller", "context"},
        {"com.raldaro.wcf.core.util.ReportParams", "com.raldaro.wcf.core.util.JiBX_reportReportParams_access", "report"},
        {"com.raldaro.wcf.data.query.Condition", "com.raldaro.wcf.core.util.collections.JiBX_reportCondition_access", null},
        {"com.raldaro.wcf.core.component.TimeRange", "com.raldaro.wcf.core.util.collections.JiBX_reportTimeRange_access", null},
        {"com.raldaro.wcf.datasupport.util.DataPath", "com.raldaro.wcf.datasupport.util.JiBX_reportDataPath_access", "data-path"},
        {"com.raldaro.wcf.core.timerange.CalendarAlignedTimeRange", "com.raldaro.wcf.core.timerange.JiBX_moduleCalendarAlignedTimeRange_access", "calendar-time-range"},
        {"com.raldaro.wcf.core.timerange.LastNTimeRange", "com.raldaro.wcf.core.timerange.JiBX_timeRangesLastNTimeRange_access", "lastn-time-range"},
        {"com.raldaro.wcf.core.timerange.CustomTimeRange", "com.raldaro.wcf.core.timerange.JiBX_moduleCustomTimeRange_access", "custom-time-range"},
    }, CONTEXT_VALUES, PARAMETERS);

    private static final IBindingFactory INSTANCE = new JiBX_reportFactory();

    private JiBX_reportFactory() {
        super("report", READ | WRITE, null, MAPPINGS);
    }

    /** The one instance, which BindingDirectory gets through this method. */
    public static IBindingFactory getInstance() {
        return INSTANCE;
    }
}

/*
 * Builds the report view for exporting a time chart and carries the wizard's hidden metrics and
 * summary table choice into the main child configuration. createView turns the hidden metric ids
 * into metric objects and keeps them in metricsToHideRV as a list runtime value, then delegates to
 * the superclass. populateMainChildConfig reads that field, so it depends on createView having set
 * it first on the same instance.
 */
package com.raldaro.wcf.components.chart;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.CompositeView;
import com.raldaro.wcf.core.module.config.impl.ConfigDataObjectImpl;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.impl.ListRuntimeValueImpl;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.portal.components.export.ReportCreator;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Creates a report for a time chart.
 *
 */
public class TimeChartReportCreator<V extends AbstractChartComponent, T extends TimeChartExportWizardDirector> extends ReportCreator<V, T> {
    /**
     * Null when no metrics are hidden; it is reset on every createView so an earlier export's list
     * never carries over.
     */
    private RuntimeValue metricsToHideRV;

    public TimeChartReportCreator(@NotNull final V viewComponent, @NotNull final T wizardDirector) {
        super(viewComponent, wizardDirector);
    }

    /**
     * Create the report's view.
     *
     * @param componentContext
     *     The component context.
     *
     * @return The view.
     */
    @NotNull
    @Override
    public CompositeView createView(@NotNull final ComponentContext componentContext) {
        // Ids are resolved through the view component; an empty result leaves the field null and
        // hiddenMetrics unset.
        final List<DataObject> metricsToHide = viewComponent.findMetricsFromIDs(wizardDirector.getHiddenMetricIds());
        metricsToHideRV = null;
        if (!metricsToHide.isEmpty()) {
            metricsToHideRV = new ListRuntimeValueImpl.Builder().parameters(metricsToHide).build();
        }
        return super.createView(componentContext);
    }


    @Override
    protected void populateMainChildConfig(@NotNull final ConfigDataObject config) {
        super.populateMainChildConfig(config);

        // With a summary table, the chart legend is hidden. A type with a "legend" object gets one
        // created from the property's value type if absent, then has its visible flag cleared.
        // Otherwise a showLegend flag is set false, and a type with neither keeps its legend.
        if (wizardDirector.hasSummaryTable()) {
            // need to hide legend on chart in this case
            if (config.getType().hasProperty("legend")) {
                ConfigDataObject legend = (ConfigDataObject) config.get("legend");
                if (legend == null) {
                    legend = new ConfigDataObjectImpl(config.getType().getProperty("legend").getValueType());
                    config.set("legend", legend);
                }
                legend.set("visible", false);
            } else if (config.getType().hasProperty("showLegend")) {
                config.set("showLegend", false);
            }
        }

        if (metricsToHideRV != null) {
            // Set only when some metrics were hidden, so otherwise the configuration keeps its own
            // value.
            config.set("hiddenMetrics", metricsToHideRV);
        }

        if (wizardDirector.hasSummaryTable()) {
            // Turns the table on in the report configuration, separately from the legend handling
            // above.
            config.set("showSummaryTable", true);
        }
    }
}

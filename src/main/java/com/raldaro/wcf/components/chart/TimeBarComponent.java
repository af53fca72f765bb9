/*
 * Controls a time bar chart view: it creates the TimeBar model and, when the context is
 * initialised, drops a selected metric and time range that no longer match the configured metrics.
 * Two selection sources are handled. When a metric selection action is defined, the selection
 * lives in generated context keys and the configuration's own selection properties are cleared.
 * Otherwise the configuration's selectedMetric and selectedTimeRange properties are checked
 * directly. putSelectedMetricDataInConfiguration also stores the time range when the configuration
 * type has that property.
 */
package com.raldaro.wcf.components.chart;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.context.ContextUtils;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The TimeBarComponent class controls the time bar component. This component controls the view/display of the chart (see TimeBar for model specifics).
 * TimeBarComponent is a type of AbstractChartComponent.
 *
 */
public class TimeBarComponent extends AbstractTimeChartComponent {

    /**
     * Property name for the selected time range, used for the generated context key and the
     * configuration property alike.
     */
    public static final String SELECTED_TIME_RANGE_PROPERTY = "selectedTimeRange";

    /**
     * Constructs a new time bar component.
     *
     * @param builder A BaseViewComponent.Builder with the ViewComponent's View, Configuration and Module that this component will act upon.
     */
    public TimeBarComponent(BaseViewComponent.Builder builder) {
        super(builder);
        // The list is replaced, not extended, so "selection" is the only metric selection action
        // this component offers.
        metricSelectionActions = new ArrayList<String>();
        metricSelectionActions.add("selection");
    }

    @Override
    protected AbstractBaseChart getNewChart() {
        return new TimeBar(this);
    }

    @Override
    protected void initComponentContext(@NotNull ComponentContext componentContext) {
        View view = getView();
        ConfigDataObject config = getConfiguration();

        // selected metric
        String definedAction = getDefinedMetricSelectionAction();
        if (definedAction != null) {
            // Either key may be null, so each is checked before it is used.
            String metricKey = ContextUtils.getKeyForGeneratedContext(view, definedAction, "selectedMetric");
            String trKey = ContextUtils.getKeyForGeneratedContext(view, definedAction, "selectedTimeRange");

            if (metricKey != null) {
                Context context = componentContext.getContext();
                Object contextMetric = context.get(metricKey);
                if (contextMetric != null) {
                    List<DataObject> values = getConfiguredMetrics(componentContext);

                    // A context metric that is missing from the configured metrics, or present
                    // when there are no configured metrics at all, is cleared together with its
                    // time range. Membership uses equals on the metric objects.
                    if (values == null || values.isEmpty() || !values.contains(contextMetric)) {
                        context.put(metricKey, null);
                        if (trKey != null) {
                            context.put(trKey, null);
                        }
                    }
                }
            }

            // the selection comes from the generated context, so reset the configured selection properties
            if (config.getType().hasProperty("selectedMetric")) {
                config.set("selectedMetric", null);
            }
            if (config.getType().hasProperty(SELECTED_TIME_RANGE_PROPERTY)) {
                config.set(SELECTED_TIME_RANGE_PROPERTY, null);
            }


        } else if (config.getType().hasProperty("selectedMetric") && config.getType().hasProperty(SELECTED_TIME_RANGE_PROPERTY)) {
            // This branch runs only when the configuration type has both selection properties.
            DataObject selectedMetric = (DataObject) config.get("selectedMetric");
            TimeRange selectedTimeRange = (TimeRange) config.get(SELECTED_TIME_RANGE_PROPERTY);

            // In this branch, a metric that is no longer configured clears both values, and a time
            // range left without a metric is cleared on its own.
            if (selectedMetric != null) {
                List<DataObject> values = getConfiguredMetrics(componentContext);

                if (values == null || values.isEmpty() || !values.contains(selectedMetric)) {
                    config.set("selectedMetric", null);
                    config.set(SELECTED_TIME_RANGE_PROPERTY, null);
                }
            } else if (selectedTimeRange != null) {
                config.set(SELECTED_TIME_RANGE_PROPERTY, null);
            }
        }
    }

    @Override
    protected void putSelectedMetricDataInConfiguration(final ConfigDataObject config, final DataObject metricObject, final TimeRange timeRange) {
        // After the superclass stores the metric data, the time range is added only for
        // configuration types that have this property.
        super.putSelectedMetricDataInConfiguration(config, metricObject, timeRange);
        if (config.getType().hasProperty(SELECTED_TIME_RANGE_PROPERTY)) {
            config.set(SELECTED_TIME_RANGE_PROPERTY, timeRange);
        }
    }
}

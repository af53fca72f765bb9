package com.raldaro.wcf.components.chart;

import com.raldaro.wcf.components.chart.properties.timeplot.MetricDataUpdate;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.component.info.AbstractComponentCustomLogic;
import com.raldaro.wcf.core.data.support.ValueMetaDataImpl;
import com.raldaro.wcf.core.module.ComponentEntity;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Custom logic shared by the charts: the checks of a time chart's metric data, and the meta data
 * of the parent of the metric selected in a time chart.
 */
public abstract class AbstractChartCustomLogic extends AbstractComponentCustomLogic {

    /** The metric data properties of a time chart, each one data object of metric bindings. */
    private static final String[] METRIC_DATA_PROPERTIES = {"combinedMetricData", "metricData", "simpleMetricData"};

    /** A chart has no checks beyond those of its kind. */
    @Override
    public void validate(@NotNull ComponentEntity componentEntity, @NotNull List<String> errors,
                         @NotNull ComponentContext componentContext, @NotNull ContextKeyMetaDataProvider provider) {
    }

    /** A time chart needs metrics bound in one of its metric data, or time line data. */
    protected void validateTimeChartData(@NotNull ComponentEntity componentEntity, @NotNull List<String> errors,
                                         @NotNull ComponentContext componentContext,
                                         @NotNull ContextKeyMetaDataProvider provider) {
        ConfigDataObject configuration = componentEntity.getConfiguration();
        if (configuration.getType().hasProperty("timelineData") && configuration.isSet("timelineData")) {
            return;
        }
        if (!findMetricBindings(configuration).isEmpty()) {
            return;
        }
        errors.add(componentInfo.getI18n().getString(componentContext.getLocale(), "dataPropertyNotSet"));
    }

    /**
     * The meta data of the parent of the selected metric: one object of the type that the parents
     * of all bound metrics share; null when no bound metric tells its parent's type.
     */
    @Nullable
    protected ValueMetaData getForTimeChartMetricParent(@Nullable String actionName, @NotNull String key,
                                                        @NotNull ComponentEntity componentEntity,
                                                        @NotNull ContextKeyMetaDataProvider provider,
                                                        @NotNull ComponentContext componentContext) {
        Set<Type> parentTypes = new HashSet<Type>();
        for (ConfigDataObject bindings : findMetricBindings(componentEntity.getConfiguration())) {
            for (String name : new String[] {"metrics", "metric"}) {
                Object value = bindings.getType().hasProperty(name) ? bindings.get(name) : null;
                if (value instanceof RuntimeValue) {
                    ValueMetaData metaData = ((RuntimeValue) value).getMetaData(componentContext, provider, false);
                    if (metaData != null && metaData.getParentDataObjectType() != null) {
                        parentTypes.add(metaData.getParentDataObjectType());
                    }
                }
            }
        }
        if (parentTypes.isEmpty()) {
            return null;
        }
        return new ValueMetaDataImpl(TypeSupport.getCommonType(parentTypes), TriState.FALSE);
    }

    /** The data objects of the configuration that bind metrics ("metrics" or "metric" set), metric data or their bindings. */
    static List<ConfigDataObject> findMetricBindings(ConfigDataObject configuration) {
        List<ConfigDataObject> candidates = new ArrayList<ConfigDataObject>();
        for (String name : METRIC_DATA_PROPERTIES) {
            if (configuration.getType().hasProperty(name) && configuration.getDataObject(name) != null) {
                ConfigDataObject data = configuration.getDataObject(name);
                candidates.add(data);
                if (data.getType().hasProperty("simpleMetricData")) {
                    candidates.addAll(data.<ConfigDataObject>getList("simpleMetricData"));
                }
            }
        }
        List<ConfigDataObject> result = new ArrayList<ConfigDataObject>();
        for (ConfigDataObject data : candidates) {
            if (data == null) {
                continue;
            }
            // the items of its "metricBindings" where its type has that list, else the metric data itself
            for (ConfigDataObject binding : MetricDataUpdate.getBindingObjects(data)) {
                if ((binding.getType().hasProperty("metrics") && binding.isSet("metrics"))
                    || (binding.getType().hasProperty("metric") && binding.isSet("metric"))) {
                    result.add(binding);
                }
            }
        }
        return result;
    }
}

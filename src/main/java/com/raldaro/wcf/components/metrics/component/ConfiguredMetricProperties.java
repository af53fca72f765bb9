/*
 * Reads a metrics chart's display options from its configuration once, into final fields. Each
 * option is first checked against the configuration type, so a type without the property yields an
 * empty set, false or 1.0 instead of a lookup of an undefined property. Multi-valued options are
 * lists of enum data objects reduced to their value names.
 */
package com.raldaro.wcf.components.metrics.component;

import com.raldaro.wcf.components.chart.properties.BaseUpdateHandler;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * What a metrics chart's configuration asks it to show beside the metrics' values: overall and
 * per-interval average, minimum and maximum, min-max, baseline min-max and standard deviation
 * (each a set of enum values such as "overall", "per-interval", "as-envelope"), thresholds, and
 * the standard deviation multiplier.
 */
public class ConfiguredMetricProperties {
    public final Set<String> showAvg;
    public final Set<String> showMin;
    public final Set<String> showMax;
    public final Set<String> showMinMax;
    public final Set<String> showBaselineMinMax;
    public final Set<String> showStdDev;
    public final boolean showMinMaxPerInterval;
    public final boolean showThresholds;
    public final boolean showDataAtStartEndTimes;
    public final double stdDevMultiplier;

    public ConfiguredMetricProperties(ConfigDataObject config) {
        showAvg = getEnumValues(config, "showAverage");
        showMin = getEnumValues(config, "showMin");
        showMax = getEnumValues(config, "showMax");
        showMinMax = getEnumValues(config, "showMinMax");
        showBaselineMinMax = getEnumValues(config, "showBaselineMinMax");
        showStdDev = getEnumValues(config, "showStandardDeviation");
        showMinMaxPerInterval = getBoolean(config, "showMinMaxPerInterval");
        showThresholds = getBoolean(config, "showThresholds");
        showDataAtStartEndTimes = getBoolean(config, "showDataAtStartEndTimes");
        // The multiplier needs the property both defined by the type and set; otherwise it
        // defaults to 1.0.
        stdDevMultiplier = config.getType().hasProperty("standardDeviationMultiplier") && config.isSet("standardDeviationMultiplier")
            ? config.getDouble("standardDeviationMultiplier") : 1d;
    }

    private static boolean getBoolean(ConfigDataObject config, String property) {
        // An undefined property short-circuits to false without calling getBoolean; a defined one
        // gives whatever getBoolean returns.
        return config.getType().hasProperty(property) && config.getBoolean(property);
    }

    private static Set<String> getEnumValues(ConfigDataObject config, String property) {
        // A new set per property, so repeated entries collapse: a list of overall, overall and
        // per-interval gives a two-element set.
        Set<String> values = new HashSet<String>();
        if (config.getType().hasProperty(property)) {
            List<ConfigDataObject> list = config.getList(property);
            // A null list and entries whose enum value is null are skipped, so even a defined
            // property can yield an empty set.
            if (list != null) {
                for (ConfigDataObject value : list) {
                    String name = BaseUpdateHandler.getEnumValue(value);
                    if (name != null) {
                        values.add(name);
                    }
                }
            }
        }
        return values;
    }
}

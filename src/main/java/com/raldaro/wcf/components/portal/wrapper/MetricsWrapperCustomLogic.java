/*
 * Collects the distinct parent data objects of the metrics configured on a metrics wrapper. Each
 * metric is a runtime value evaluated in the given component context, then paired with the option
 * at the same index and handed to MetricUtils to resolve its parent.
 */
package com.raldaro.wcf.components.portal.wrapper;

import com.raldaro.wcf.components.util.MetricUtils;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.data.wcfdo.DataObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * Logic of the metrics wrapper's configuration that its editors share.
 */
public class MetricsWrapperCustomLogic {
    private static final Log LOG = LogFactory.getLog(MetricsWrapperCustomLogic.class);

    /** The parents of the configured metrics, each at the level its label options name. */
    @NotNull
    public static List<DataObject> determineMetricParents(@NotNull ConfigDataObject config, @NotNull ComponentContext componentContext) {
        // "metrics" and "metricOptions" are parallel lists: option i belongs to metric i, and
        // metrics past the end of a shorter options list get a null option.
        List<RuntimeValue> metrics = config.getList("metrics");
        List<ConfigDataObject> options = config.getList("metricOptions");
        List<DataObject> parents = new ArrayList<DataObject>();
        for (int i = 0; i < metrics.size(); i++) {
            Object metric;
            try {
                // A metric that fails to evaluate is logged and skipped, while i still advances,
                // so later metrics stay paired with their own options.
                metric = metrics.get(i).getValue(componentContext);
            } catch (RuntimeValueException e) {
                LOG.warn("Failed to evaluate a metric", e);
                continue;
            }
            // Null and non-DataObject values contribute no parent.
            if (metric instanceof DataObject) {
                DataObject parent = MetricUtils.getParentFromMetricWithOption((DataObject) metric, i < options.size() ? options.get(i) : null);
                // The contains check keeps first-seen order and drops repeats: two metrics with
                // the same parent give one entry.
                if (parent != null && !parents.contains(parent)) {
                    parents.add(parent);
                }
            }
        }
        return parents;
    }
}

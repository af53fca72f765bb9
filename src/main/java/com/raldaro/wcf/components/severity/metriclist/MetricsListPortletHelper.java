/*
 * Turns a generic list of chosen metrics and their per-metric options into the metric list
 * component's metricItems configuration. Each metric becomes one new config object of the items
 * property's value type, paired with the option at the same index. Converting a non-empty list
 * also switches automatic drilldown on. An empty metric list leaves the specific config untouched.
 */
package com.raldaro.wcf.components.severity.metriclist;

import com.raldaro.wcf.components.portal.data.MetricsPortletEditor;
import com.raldaro.wcf.components.portal.data.MetricsPortletHelper;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.config.impl.ConfigDataObjectImpl;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class MetricsListPortletHelper implements MetricsPortletHelper {

  @Override
  public void convertConfiguration(@NotNull ComponentContext componentContext, @NotNull String mode, @NotNull List<RuntimeValue> metrics, @NotNull List<ConfigDataObject> options, @NotNull ConfigDataObject specific) {
    if (!metrics.isEmpty()) {
      // The item type comes from the property declared on the specific config type, so each new
      // item has the fields the component reads.
      ConfigProperty itemsProperty = specific.getType().getProperty(MetricsListComponent.METRICS_ITEMS_PROPERTY_NAME);
      List<ConfigDataObject> metricItemsConfigList = new ArrayList<ConfigDataObject>();
      int metricIndex = 0;
      for (Object metricObj : metrics) {
        ConfigDataObject metricItemsConfig = new ConfigDataObjectImpl(itemsProperty.getValueType());
        metricItemsConfig.set("metric",metricObj);
        // Options are matched by position; with three metrics and two options, the third item gets
        // no metricOptions.
        if (!options.isEmpty() && metricIndex < options.size()) {
          metricItemsConfig.set("metricOptions",options.get(metricIndex));
        }
        metricItemsConfigList.add(metricItemsConfig);
        metricIndex++;
      }
      // Replaces any existing item list rather than appending to it.
      specific.set(MetricsListComponent.METRICS_ITEMS_PROPERTY_NAME, metricItemsConfigList);
      specific.set(MetricsListComponent.AUTO_DRILLDOWN_PROPERTY_NAME,Boolean.valueOf(true));
    }
  }

  @Override
  @NotNull
  public MetricsPortletEditor createEditor(@NotNull ConfigDataObject config, @NotNull String mode, @NotNull String userModuleName) {
    return new MetricsListEditor(config, mode, userModuleName);
  }

  @Override
  public boolean supportsMultipleMetrics() {
    // Lets the portlet accept several metrics at once, one row each.
    return true;
  }
}

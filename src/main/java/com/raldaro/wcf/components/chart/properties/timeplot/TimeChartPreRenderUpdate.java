/*
 * Handles the hidden-metrics and summary-table properties for a time chart during pre-render. The
 * base class updates each property first, and then the matching value is written onto the root
 * target, cast to TimeChart. Subclasses call this before handling their own names.
 */
package com.raldaro.wcf.components.chart.properties.timeplot;

import com.raldaro.wcf.components.chart.properties.TimeChart;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.data.wcfdo.DataObject;

import java.util.List;

public class TimeChartPreRenderUpdate extends BasePreRenderUpdate {
   public static final String HIDDEN_METRICS_PROPERTY_NAME = "hiddenMetrics";
   public static final String SUMMARY_TABLE_PROPERTY_NAME = "showSummaryTable";

   public TimeChartPreRenderUpdate() {
      // Registering the names lets the base class treat them as supported by this update.
      addSupportedProperty(HIDDEN_METRICS_PROPERTY_NAME);
      addSupportedProperty(SUMMARY_TABLE_PROPERTY_NAME);
   }

   @SuppressWarnings("unchecked")
   public void updateProperty(ComponentContext componentContext, Object rootTarget, Object target, ConfigDataObject dataObject, ConfigProperty property) {

      super.updateProperty(componentContext, rootTarget, target, dataObject, property);
      // The cast runs for every property, so rootTarget must be a TimeChart even for names this
      // class does not handle.
      TimeChart chart = (TimeChart) rootTarget;

      if (property.getName().equals(HIDDEN_METRICS_PROPERTY_NAME)) {
         // The hidden list is evaluated as a runtime value over the inherited timeRange. A
         // non-null result clears the previous hidden set and replaces it, while a null data point
         // leaves the chart's hidden metrics unchanged.
         DataPoint hiddenDP = evaluateRVAsDataPoint(componentContext, rootTarget, dataObject, property, timeRange);
         if (hiddenDP != null) {
            List<DataObject> hiddenMetrics = (List<DataObject>) hiddenDP.getValue(componentContext);
            chart.clearHiddenMetrics();
            chart.hideMetrics(hiddenMetrics);
         }
      } else if (property.getName().equals(SUMMARY_TABLE_PROPERTY_NAME)) {
         boolean summary;
         if (dataObject != null) {
            summary = dataObject.getBoolean(property.getName());
         } else {
            // This is an identity comparison with Boolean.TRUE, so a null default, or any value
            // other than that instance, yields false.
            summary = property.getDefault() == Boolean.TRUE;
         }
         chart.setSummaryTable(summary);
      }

   }

}

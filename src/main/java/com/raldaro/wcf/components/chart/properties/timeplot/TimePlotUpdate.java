/*
 * Sets up the time plot update on BaseTimeChartUpdate with three constructor flags, which that
 * base class interprets. It marks as unsupported every property name handled by the two pre-render
 * updates, plus five more names given as literals. It also declares constant names for the metric
 * data, annotation and timeline properties.
 */
package com.raldaro.wcf.components.chart.properties.timeplot;

import com.raldaro.wcf.components.chart.properties.BaseTimeChartUpdate;

public class TimePlotUpdate extends BaseTimeChartUpdate {
   public static final String SINGLE_PARENT_METRIC_DATA_PROPERTY_NAME = "simpleMetricData";
   public static final String MULTI_PARENT_METRIC_DATA_PROPERTY_NAME = "metricData";
   public static final String COMBINED_METRIC_DATA_PROPERTY_NAME = "combinedMetricData";
   public static final String TIMELINE_ANNOTATIONS_PROPERTY_NAME = "timelineAnnotations";
   public static final String TIMELINE_DATA_PROPERTY_NAME = "timelineData";

   public TimePlotUpdate() {
      super(true, false, true);
      addUnsupportedProperty(TimePlotPreRenderUpdate.LINE_THICKNESS_PROPERTY_NAME);
      addUnsupportedProperty(TimePlotPreRenderUpdate.SHOW_PCT_YAXIS_PROPERTY_NAME);
      addUnsupportedProperty(TimePlotPreRenderUpdate.SHOW_NO_DATA_AREA_PROPERTY_NAME);
      addUnsupportedProperty(TimePlotPreRenderUpdate.AUTO_DRILLDOWN_PROPERTY_NAME);
      addUnsupportedProperty(TimePlotPreRenderUpdate.AUTO_SELECTION_PROPERTY_NAME);
      // These names come from TimeChartPreRenderUpdate, so the properties of both pre-render
      // layers are excluded.
      addUnsupportedProperty(TimeChartPreRenderUpdate.HIDDEN_METRICS_PROPERTY_NAME);
      addUnsupportedProperty(TimeChartPreRenderUpdate.SUMMARY_TABLE_PROPERTY_NAME);
      // These names have no constants here and must match the configuration spelling exactly.
      addUnsupportedProperty("honorBounds");
      addUnsupportedProperty("requireTimeRangeGranularity");
      addUnsupportedProperty("chartType");
      addUnsupportedProperty("showCustomizer");
      addUnsupportedProperty("showChartTypesInCustomizer");
   }
}

/*
 * Adds five time-plot properties on top of the hidden-metrics and summary-table handling it
 * inherits. Each update first runs the parent logic, then casts the root target to TimePlotChart
 * and sets the matching value. Boolean properties read the config data object when present, and
 * otherwise use the property default, which counts as true only when it is the Boolean.TRUE
 * instance. The line thickness value is cast straight to LineThickness from either source.
 */
package com.raldaro.wcf.components.chart.properties.timeplot;

import com.raldaro.wcf.components.chart.properties.LineThickness;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;

public class TimePlotPreRenderUpdate extends TimeChartPreRenderUpdate {
   public static final String LINE_THICKNESS_PROPERTY_NAME = "lineThickness";
   public static final String SHOW_PCT_YAXIS_PROPERTY_NAME = "showPercentageYAxis";
   public static final String SHOW_NO_DATA_AREA_PROPERTY_NAME = "showNoDataAreas";
   public static final String AUTO_DRILLDOWN_PROPERTY_NAME = "automaticDrilldown";
   public static final String AUTO_SELECTION_PROPERTY_NAME = "automaticSelection";
   public static final String TIME_PLOT_ROOT_PROPERTY_NAME = "timePlot";

   public TimePlotPreRenderUpdate() {
      // The parent constructor has already registered its two names, so all seven are supported
      // here.
      addSupportedProperty(LINE_THICKNESS_PROPERTY_NAME);
      addSupportedProperty(SHOW_PCT_YAXIS_PROPERTY_NAME);
      addSupportedProperty(SHOW_NO_DATA_AREA_PROPERTY_NAME);
      addSupportedProperty(AUTO_DRILLDOWN_PROPERTY_NAME);
      addSupportedProperty(AUTO_SELECTION_PROPERTY_NAME);
   }

   public void updateProperty(ComponentContext componentContext, Object rootTarget, Object target, ConfigDataObject dataObject, ConfigProperty property) {

      super.updateProperty(componentContext, rootTarget, target, dataObject, property);
      // This cast also applies to the parent's properties, so the root target must be a
      // TimePlotChart for every property.
      TimePlotChart chart = (TimePlotChart) rootTarget;

      if (property.getName().equals(LINE_THICKNESS_PROPERTY_NAME)) {
         // A null data value or default passes through as a null LineThickness.
         chart.setLineThickness((LineThickness) (dataObject != null ? dataObject.get(property) : property.getDefault()));
      } else if (property.getName().equals(SHOW_PCT_YAXIS_PROPERTY_NAME)) {
         boolean showVal;
         if (dataObject != null) {
            showVal = dataObject.getBoolean(property.getName());
         } else {
            showVal = property.getDefault() == Boolean.TRUE;
         }
         chart.setShowPctYAxis(showVal);
      } else if (property.getName().equals(SHOW_NO_DATA_AREA_PROPERTY_NAME)) {
         boolean showVal;
         if (dataObject != null) {
            showVal = dataObject.getBoolean(property.getName());
         } else {
            showVal = property.getDefault() == Boolean.TRUE;
         }
         chart.setShowNoDataAreas(showVal);
      } else if (property.getName().equals(AUTO_DRILLDOWN_PROPERTY_NAME)) {
         boolean auto;
         if (dataObject != null) {
            auto = dataObject.getBoolean(property.getName());
         } else {
            auto = property.getDefault() == Boolean.TRUE;
         }
         chart.setUsingAutoDrilldown(auto);
      } else if (property.getName().equals(AUTO_SELECTION_PROPERTY_NAME)) {
         boolean allow;
         if (dataObject != null) {
            allow = dataObject.getBoolean(property.getName());
         } else {
            allow = property.getDefault() == Boolean.TRUE;
         }
         // The automaticSelection property is applied through setSelection.
         chart.setSelection(allow);
      }
   }
}

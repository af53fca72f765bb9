/*
 * Builds a single bar data set of date-keyed points from each metric's history and installs it as
 * the chart's data model. It then configures the chart's first data view: stacking bounds, y-axis
 * hints, series visibility and styles, and a highlight threshold on a saved selected time slice.
 * For each metric, every non-null history item becomes one point, with x at the slice start,
 * midpoint or end as the chart's DataTime says and y converted from original to series units; a
 * metric without usable history gets one hole point instead. It also tracks the earliest and
 * latest in-range slice times, optionally widened by half a slice, and merges them into dsData.
 * dsData is shared state: numSeries, bounds, noDataZones, metadata and the data-time limits are
 * all updated here.
 */
package com.raldaro.wcf.components.chart.properties.timeplot;

import com.raldaro.wcf.components.chart.metadata.DataIndexMetaData;
import com.raldaro.wcf.components.chart.properties.BarDataSetImpl;
import com.raldaro.wcf.components.chart.properties.DataStyle;
import com.raldaro.wcf.components.chart.properties.DataTime;
import com.raldaro.wcf.components.chart.properties.TimeBarChart;
import com.raldaro.wcf.components.chart.properties.TimeChart;
import com.raldaro.wcf.components.chart.properties.UpdateUtils;
import com.raldaro.wcf.components.chart.util.DataBounds;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.module.renderer.UnitRenderer;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.jclass.chart.ChartDataView;
import com.raldaro.wcf.jclass.chart.ChartDataViewSeries;
import com.raldaro.wcf.jclass.chart.JCChartStyle;
import com.raldaro.wcf.jclass.chart.JCDataThreshold;
import com.raldaro.wcf.jclass.chart.JCEnvelope;
import com.raldaro.wcf.jclass.chart.JCFillStyle;
import com.raldaro.wcf.jclass.chart.JCThreshold;
import com.raldaro.wcf.jclass.chart.model.BasicDataPoint;
import com.raldaro.wcf.jclass.chart.model.DataPointException;
import com.raldaro.wcf.jclass.chart.model.impl.DefaultDataModel;

import java.awt.Color;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * The envelope, threshold and stacking-max hooks all return null for bar data.
 */
public class TimeBarPointCreator extends DataPointCreator {
   private static final Log LOG = LogFactory.getLog(TimeBarPointCreator.class);

   /**
    * Expects dsData's seriesMetrics, seriesMetaData, metricProperties, originalUnits, seriesUnits
    * and seriesLabels lists to be index-aligned per metric, and rootChart to be a TimeBarChart,
    * since it is cast to one below and a ClassCastException would result otherwise.
    */
   public void createDataPoints(ComponentContext componentContext,
      DatasetData dsData,
      TimeChart rootChart,
      ChartDataView targetDV,
      ChartDataView selectedDV,
      DataObject selectedMetric, Date baseDate) {

      YAxisProperties yProps = dsData.yProps;
      // One data set collects the points of every series, each point tagged with its metric index
      // as seriesId.
      BarDataSetImpl ds = new BarDataSetImpl(ChartDataView.BAR);
      ds.setXDataType(java.util.Date.class);

      //get any saved selection information
      TimeRange selectedTimeRange = ((TimeBarChart) rootChart).getSelectedTimeRange(componentContext);
      Date selectedStartDate = null;
      Date selectedEndDate = null;
      if (selectedTimeRange != null) {
         // The saved selection is resolved against the context timestamp. When there is no
         // selection, both dates stay null, so no history slice can match and no point is
         // highlighted.
         SpecificTimeRange selectedSTR = selectedTimeRange.createTimeRange(componentContext.getTimestamp());
         if (selectedSTR != null) {
            selectedStartDate = selectedSTR.getStart();
            selectedEndDate = selectedSTR.getEnd();
         }
      }

      String chartType = rootChart.getEffectiveChartType();

      int numMetrics = dsData.seriesMetrics.size();
      SpecificTimeRange chartRange = rootChart.getSpecificTimeRange();
      // Keys are the running dsData.numSeries value at the moment each metric's series is added,
      // and values are the metric index i. The style loop later reads this map to pick the style
      // definition for view series k.
      Map<Integer, Integer> seriesIndexToStyleIndexMap = new HashMap<Integer, Integer>();
      Date dataTimeMin = null;
      Date dataTimeMax = null;
      // A value of -1 means no selection. The highlight step runs only when both indexes have been
      // set.
      int selectedSeriesIndex = -1;
      int selectedPointIndex = -1;

      for (int i = 0; i < numMetrics; i++) {

         //build the series
         boolean selected = false;
         DataObject metricObject = null;
         DataIndexMetaData metaData = null;

         if (dsData.seriesMetrics != null && i < dsData.seriesMetrics.size()) {
            metricObject = dsData.seriesMetrics.get(i);
            metaData = dsData.seriesMetaData.get(i);
         }

         // If several metrics equal selectedMetric, the last one wins.
         if (metricObject != null && selectedMetric != null && selectedMetric.equals(metricObject)) {
            selected = true;
            selectedSeriesIndex = i;
         }

         String metricProperty = dsData.metricProperties.get(i);
         UnitRenderer unitConverter = new UnitRenderer();
         unitConverter.setUnit(dsData.originalUnits.get(i)); //use original units here
         unitConverter.setDesiredUnit(dsData.seriesUnits.get(i));

         //get the period average value for this metric when showing min-max
         double periodAverage = Double.MAX_VALUE;
         if (metricObject != null && metricProperty != null && "min-max".equals(metricProperty)) {
            DataObject periodMetricValue = (DataObject) metricObject.get("period", chartRange);
            if (periodMetricValue != null) {
               Object avgObj = periodMetricValue.get("average", chartRange);
               periodAverage = UpdateUtils.getNumericAsDouble(componentContext, avgObj, unitConverter);
            }
         }

         //see if there is any historical data for this metric
         boolean hasHist = false;
         List<?> histList = (metricObject == null) ? null : ((List) metricObject.get("history", chartRange));
         if (histList != null && !histList.isEmpty()) {
            int histSize = histList.size();
            // The array is sized to the full history list, so a null history item leaves a null
            // slot at its own index j. pointIndex counts only non-null items, so it matches the
            // position of the point within the series.
            Double[] unconvertedYvals = new Double[histSize];
            Date firstMetricSlice = null;
            Date secondMetricSlice = null;
            Date lastMetricSlice = null;
            long metricBackstep = 0;
            int pointIndex = 0;

            for (int j = 0; j < histSize; j++) {
               DataObject histItem = (DataObject) histList.get(j);
               if (histItem != null) {
                  hasHist = true;
                  Date histTimeStart = (Date) histItem.get("startTime", chartRange);
                  Date histTimeEnd = (Date) histItem.get("endTime", chartRange);
                  // A point counts as selected only when both its start and end equal the saved
                  // selection exactly.
                  if (selected && histTimeStart.equals(selectedStartDate) && histTimeEnd.equals(selectedEndDate)) {
                     selectedPointIndex = pointIndex;
                  }
                  Date histTime;

                  // Example for midpoint: a start of 10:00 and an end of 11:00 give a difference
                  // of 3,600,000 ms, and half of that puts the x value at 10:30.
                  if (rootChart.getDataTime() == DataTime.midpoint) {
                     long diffInMillis = histTimeEnd.getTime() - histTimeStart.getTime();
                     Calendar tmpCal = Calendar.getInstance();
                     tmpCal.setTime(histTimeStart);
                     tmpCal.setTimeInMillis(tmpCal.getTimeInMillis() + diffInMillis / 2);
                     histTime = tmpCal.getTime();
                  } else if (rootChart.getDataTime() == DataTime.start) {
                     histTime = histTimeStart;
                  } else {
                     histTime = histTimeEnd;
                  }

                  Date xval = histTime;

                  //if this is the first or second metric slice then hang on to the dates so that we can temporarily adjust
                  //the x axis bounds so that the entire bars will show. using only bar width isn't 100% because we have
                  //to account for variable bar widths.
                  if (!histTimeEnd.before(chartRange.getStart()) && // not entirely before start of range
                     !histTimeStart.after(chartRange.getEnd())) { // not entirely after end of range
                     if (firstMetricSlice == null) {
                        firstMetricSlice = histTime;
                        metricBackstep = (histTimeEnd.getTime() - histTimeStart.getTime()) / 2;
                     } else if (secondMetricSlice == null) {
                        secondMetricSlice = histTime;
                        metricBackstep = (secondMetricSlice.getTime() - firstMetricSlice.getTime()) / 2;
                     }
                     lastMetricSlice = histTime;
                  }

                  // The raw value is kept before unit conversion for the metadata, and the
                  // converted value is what gets plotted.
                  unconvertedYvals[j] = UpdateUtils.getNumericMetricValue(componentContext, histItem, metricProperty, periodAverage, null, rootChart.isIgnoreZeroSamples(), chartRange);
                  double seriesYval = UpdateUtils.getNumericAsDouble(componentContext, unconvertedYvals[j], unitConverter);

                  // Only a real value (not Double.MAX_VALUE) clears no-data zones. The span
                  // removed runs from the slice start to the plotted x time, not to the slice end.
                  if (seriesYval != Double.MAX_VALUE && dsData.noDataZones != null) {
                     removeTimeSliceFromNoDataZones(dsData.noDataZones, histTimeStart, histTime);
                  }

                  // Points are added for every non-null history item, including those outside the
                  // chart range, which only affect the time limits when they overlap it.
                  BasicDataPoint bdp = new BasicDataPoint();
                  bdp.xValue = xval;
                  bdp.yValue = seriesYval;
                  bdp.seriesId = i;
                  bdp.seriesLabel = dsData.seriesLabels.get(i);

                  ds.setSeriesLabel(i, bdp.seriesLabel);
                  ds.addDataPoint(bdp);

                  pointIndex++;
               }
            }

            //store raw data values
            if (metaData != null && unconvertedYvals.length > 0) {
               // The array is always non-empty here because the history list was non-empty, though
               // slots for null items remain null.
               metaData.unconvertedDataValues = unconvertedYvals;
            }

            //add the temporary range information so that we ensure we show the entire first and last slices in the chart
            if (firstMetricSlice != null) {
               // With axis adjustment on, the first x value moves back by the backstep and the
               // last moves forward by it, so 10:30 with a 30-minute backstep becomes 10:00. The
               // limits are the earliest and latest across all metrics in this data set.
               if (rootChart.isAdjustTimeAxis()) {
                  Calendar tmpCal = Calendar.getInstance();
                  tmpCal.setTime(firstMetricSlice);
                  tmpCal.setTimeInMillis(tmpCal.getTimeInMillis() - metricBackstep);
                  firstMetricSlice = tmpCal.getTime();
               }
               if (dataTimeMin == null || firstMetricSlice.before(dataTimeMin)) {
                  dataTimeMin = firstMetricSlice;
               }
            }
            if (lastMetricSlice != null) {
               if (rootChart.isAdjustTimeAxis()) {
                  Calendar tmpCal = Calendar.getInstance();
                  tmpCal.setTime(lastMetricSlice);
                  tmpCal.setTimeInMillis(tmpCal.getTimeInMillis() + metricBackstep);
                  lastMetricSlice = tmpCal.getTime();
               }
               if (dataTimeMax == null || lastMetricSlice.after(dataTimeMax)) {
                  dataTimeMax = lastMetricSlice;
               }
            }
         }

         // A metric with no history, or only null items, still gets one hole-valued point at the
         // range start. This keeps the series count in step with the metric index.
         if (!hasHist) {
            BasicDataPoint bdp = new BasicDataPoint();
            bdp.xValue = chartRange.getStart();
            bdp.yValue = ds.getHoleValue();
            bdp.seriesId = i;
            bdp.seriesLabel = dsData.seriesLabels.get(i);

            ds.setSeriesLabel(i, bdp.seriesLabel);
            ds.addDataPoint(bdp);
         }

         seriesIndexToStyleIndexMap.put(dsData.numSeries, i);

         //got a series, increment the count
         dsData.numSeries++;
      }

      //name the data set
      ds.setName(dsData.dvLabel);
      if (yProps.yAxisName != null) {
         ds.setYAxisName(yProps.yAxisName);
      }

      //based on the data set, we should be able to set up the JCDataModel
      DefaultDataModel dataModel = new DefaultDataModel();
      dataModel.addDataSet(ds);

      try {
         // Failures are only logged, and processing continues with whatever data view 0 the chart
         // then holds.
         rootChart.setDataModel(dataModel);
      }
      catch (DataPointException dpe) {
         LOG.error("Error setting chart data model", dpe);
      }
      catch (ClassCastException e) {
         LOG.error("Error setting chart data model", e);
      }

      // The passed-in view is replaced by the chart's first view, and numSeries is reset to the
      // series count that the model actually produced.
      targetDV = rootChart.getDataView(0);
      dsData.numSeries = targetDV.getNumSeries();

      //see if we need to calculate stacking bounds
      if ((dsData.numSeries > 0) &&
         (("stacking-area".equals(chartType)) || ("stacking-bar".equals(chartType)))) {
         // stackingMax starts at -Double.MAX_VALUE so the first column sets it, while stackingMin
         // starts at 0 so the lower bound is never above zero. For each x index, positive and
         // negative values of visible series are summed separately, skipping ±Double.MAX_VALUE.
         // For example, 3, -2 and 5 give +8 and -2. The column count comes from series 0.
         double stackingMax = -Double.MAX_VALUE;
         double stackingMin = 0d;
         int n = targetDV.getSeries(0).maxYIndex();
         for (int j = 0; j < n; j++) {
            double posStackingValue = 0d;
            double negStackingValue = 0d;
            for (int i = 0; i < dsData.numSeries; i++) {
               //check for hidden series
               if (!rootChart.isMetricHidden(dsData.seriesMetrics.get(i))) {
                  double val = targetDV.getSeries(i).getY(j);
                  if (val != Double.MAX_VALUE && val != -Double.MAX_VALUE) {
                     if (val > 0d) {
                        posStackingValue += val;
                     } else if (val < 0d) {
                        negStackingValue += val;
                     }
                  }
               }
            }
            stackingMax = Math.max(stackingMax, posStackingValue);
            if (negStackingValue < 0d) {
               stackingMin = Math.min(stackingMin, negStackingValue);
            }
         }

         // The new bounds take the unit of any existing bounds and are merged into them, or become
         // dsData.bounds when there were none.
         DataBounds stackingBounds = new DataBounds(stackingMax, stackingMin, (dsData.bounds != null) ? dsData.bounds.getUnit() : null);
         if (dsData.bounds != null) {
            dsData.bounds.merge(componentContext, stackingBounds);
         } else {
            dsData.bounds = stackingBounds;
         }
      }

      //got a new view, set the data min to the smallest possible (-Double.MAX_VALUE)
      targetDV.setYAxisDataMinHint(-Double.MAX_VALUE);
      targetDV.setYAxisDataMinHintIsDefault(true);
      //now set the data max and min hints from the bounds if provided
      if (dsData.bounds != null && dsData.bounds.getUpper() != null && !dsData.bounds.isUpperAbsolute()) {
         targetDV.setYAxisDataMaxHint(dsData.bounds.getUpper());
      }
      if (dsData.bounds != null && dsData.bounds.getLower() != null && !dsData.bounds.isLowerAbsolute()) {
         targetDV.setYAxisDataMinHint(dsData.bounds.getLower());
      }

      //update the series visibility and styles
      for (int k = 0; k < dsData.numSeries; k++) {
         //check for hidden series
         DataObject seriesMetric = dsData.seriesMetrics.get(k);
         // A hidden series is removed from both the plot and the legend, but it is still styled
         // below.
         if (rootChart.isMetricHidden(seriesMetric)) {
            targetDV.getSeries(k).setVisible(false);
            targetDV.getSeries(k).setVisibleInLegend(false);
         }

         int i = seriesIndexToStyleIndexMap.get(k);
         DataStyle seriesStyleDef = null;
         if (dsData.seriesStyles != null && i < dsData.seriesStyles.size()) {
            seriesStyleDef = dsData.seriesStyles.get(i);
         }

         //set the appropriate style to the series
         JCChartStyle seriesStyle = targetDV.getChartStyle(i);
         if (seriesStyleDef != null) {
            // The data style definition customizes the view's existing chart style, which is then
            // assigned to series k.
            seriesStyleDef.updateChartStyle(seriesStyle, rootChart);
         }
         targetDV.setChartStyle(k, seriesStyle);

         //check for selection
         if ((k == selectedSeriesIndex) && (selectedPointIndex >= 0)) {
            //figure out y values
            ChartDataViewSeries selectedSeries = targetDV.getSeries(k);
            // The threshold array has one entry per point of the series: 0 at the selected index
            // and Double.MAX_VALUE everywhere else. Only the selected bar is therefore drawn in
            // the selection style.
            double[] selectedYVals = new double[selectedSeries.maxYIndex()];
            for (int yi = 0; yi < selectedYVals.length; yi++) {
               if (yi == selectedPointIndex) {
                  selectedYVals[yi] = 0d;
               } else {
                  selectedYVals[yi] = Double.MAX_VALUE;
               }
            }
            //figure out style
            JCChartStyle selectStyle = new JCChartStyle();
            JCFillStyle seriesFillStyle = seriesStyle.getFillStyle();
            JCFillStyle selectFillStyle;
            //clone the series fill style so the selection keeps its pattern
            try {
               // If cloning fails, the new style's own default fill style is used and then
               // recolored.
               selectFillStyle = (JCFillStyle) seriesFillStyle.clone();
               selectStyle.setFillStyle(selectFillStyle);
            }
            catch (CloneNotSupportedException cnfe) {
               selectFillStyle = selectStyle.getFillStyle();
            }
            // For this pattern, the series color becomes the background and a brighter color the
            // foreground. Otherwise only the fill color is brightened.
            if (seriesFillStyle.getPattern() == 14) {
               Color selectedFillColor = seriesFillStyle.getColor();
               selectFillStyle.setBackground(selectedFillColor);
               selectFillStyle.setColor(selectedFillColor.brighter());
            } else {
               selectFillStyle.setColor(seriesFillStyle.getColor().brighter());
            }
            // The series outline width and color carry over, so the highlighted bar keeps its
            // border.
            selectStyle.setLineWidth(seriesStyle.getLineWidth());
            selectStyle.setLineColor(seriesStyle.getLineColor());
            selectedSeries.addDataThreshold(new JCDataThreshold(selectedYVals, "", selectStyle, false, false));
         }
      }

      // The local limits only widen the shared dsData limits, so the earliest and latest times
      // across all data sets win.
      if (dataTimeMin != null) {
         if (dsData.dataTimeMin == null || dataTimeMin.before(dsData.dataTimeMin)) {
            dsData.dataTimeMin = dataTimeMin;
         }
      }
      if (dataTimeMax != null) {
         if (dsData.dataTimeMax == null || dataTimeMax.after(dsData.dataTimeMax)) {
            dsData.dataTimeMax = dataTimeMax;
         }
      }

   }

   public List<JCEnvelope> createEnvelopeDataPoints(ComponentContext componentContext, DatasetData dsData, TimeChart rootChart, ChartDataView relatedDV) {
      //no envelope data for bar charts
      return null;
   }

   public List<JCThreshold> createThresholdDataPoints(ComponentContext componentContext, DatasetData dsData, TimeChart rootChart, ChartDataView relatedDV) {
      //no threshold data
      return null;
   }

   public Double determineDataSetStackingMax(@NotNull ComponentContext componentContext, DatasetData dsData, TimeChart rootChart, DataObject destUnit) {
      //no stacking max for bar charts
      return null;
   }
}

/*
 * Turns a model of time-aware data objects plus axis definitions into a nested map of axis,
 * dataset and point data for a client-side chart, and turns client actions (pan, fetch more data,
 * click, region selection, reset) back into view state and emitted events. Property setters store
 * configuration and request a repaint. getViewData then decides, from the pending action names in
 * `actions` and the three time ranges, whether to return the cached map, nothing, an incremental
 * update or a full rebuild. A full rebuild runs evaluateViewData to build YAxisConfig and
 * AxisDataConfig objects, then creates a DataCreator whose visible start becomes the base for all
 * date x values, and DataCreator fills the map. The click and region handlers index into
 * yAxisConfigs and use commonXUnit and the DataCreator left by the last full build, so they need
 * one to have run first.
 */
package com.raldaro.forge.ui.views.atomic.chart;

import com.raldaro.forge.data.Function;
import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.TimeAware;
import com.raldaro.forge.data.TimeRange;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.data.TypedObject;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.ConstructedType;
import com.raldaro.forge.ui.core.data.SimpleWritable;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.entities.Container;
import com.raldaro.forge.ui.core.util.ActionHandler;
import com.raldaro.forge.ui.core.util.ColorUtils;
import com.raldaro.forge.ui.core.util.Pair;
import com.raldaro.forge.ui.views.atomic.BaseAtomicView;
import com.raldaro.forge.ui.views.util.UnitUtils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Chart extends BaseAtomicView {

   private static final Log LOG = LogFactory.getLog(Chart.class);

   /**
    * Whether or not holes are inferred for datasets
    */
   public static final boolean INFER_HOLES_DEFAULT = true;

   /**
    * Gap that defines a hole in a data set, in milliseconds
    */
   public static final long INFER_HOLES_GAP_DEFAULT = 1000L * 60;

   /**
    * Click event payload types are resolved from the name registry once at class load; clicked
    * builds one ClickYAxis per axis, one ClickDataset per dataset and one ClickDataPoint per
    * reported point.
    */
   private static final Type CLICK_Y_AXIS_TYPE = (Type) NameRegistry.getObject("forge.ui.views.chart.ClickYAxis");

   /**
    * List type parameterised with the ClickYAxis type, used as the element type of the
    * ArrayDataList that collects per-axis click entries.
    */
   private static final Type CLICK_Y_AXIS_LIST_TYPE = StandardType.LIST.construct(new TypeArgument(CLICK_Y_AXIS_TYPE));

   private static final Type CLICK_DATASET_TYPE = (Type) NameRegistry.getObject("forge.ui.views.chart.ClickDataset");

   private static final Type CLICK_DATASET_LIST_TYPE = StandardType.LIST.construct(new TypeArgument(CLICK_DATASET_TYPE));

   private static final Type CLICK_DATA_POINT_TYPE = (Type) NameRegistry.getObject("forge.ui.views.chart.ClickDataPoint");

   private static final Type CLICK_DATA_POINT_LIST_TYPE = StandardType.LIST.construct(new TypeArgument(CLICK_DATA_POINT_TYPE));

   /**
    * Type of the single closest-point record that clicked adds to the dataClicked event when the
    * client reports a closest point.
    */
   private static final Type CLICK_SPECIFIC_DATA_POINT_TYPE = (Type) NameRegistry.getObject("forge.ui.views.chart.ClickSpecificDataPoint");

   /**
    * Generic region type; selectRegion parameterises it with DATE_TYPE or NUMBER_TYPE depending on
    * whether the x axis is time based.
    */
   private static final Type CHART_REGION_TYPE = (Type) NameRegistry.getObject("forge.ui.views.chart.ChartRegion");

   /**
    * Action name added by setTime and consumed by the next getViewData, which then sends data for
    * the panned range.
    */
   private static final String SET_TIME_ACTION = "setTime";

   /**
    * Action name added by getData and consumed by getViewData, which then appends data for
    * getDataTimeRange instead of rebuilding.
    */
   protected static final String GET_DATA_ACTION = "getData";

   /**
    * Data objects whose type is assignable to this supply default points from their "history"
    * property and calibrated min and max bounds.
    */
   private static final Type METRIC = (Type) NameRegistry.getObject("forge.data.Metric");

   /**
    * Data points of this type supply the default x value from "endTime" and allow gap-based hole
    * inference from "startTime" and "endTime".
    */
   private static final Type OBSERVATION_VALUE = (Type) NameRegistry.getObject("forge.data.ObservationValue");

   /**
    * Data points of this type supply the default y value from their "average" property.
    */
   private static final Type METRIC_VALUE = (Type) NameRegistry.getObject("forge.data.MetricValue");

   /**
    * An xValue closure whose return type is assignable to this makes its dataset numeric on the x
    * axis instead of date based.
    */
   private static final Type NUMBER_TYPE = (Type) NameRegistry.getObject("forge.lang.Number");

   private static final Type DATE_TYPE = (Type) NameRegistry.getObject("forge.lang.Date");

   /**
    * Base time range from the timeRange property or from the first time-aware model entry; setTime
    * and getData reuse its timestamp, so both handlers need it set.
    */
   private TimeRange timeRange;

   /**
    * A modified TimeRange set by the setTime action, e.g. when the time range is panned.
    */
   private TimeRange modifiedTimeRange;

   /**
    * The TimeRange set during a getData() action.
    */
   protected TimeRange getDataTimeRange;

   /**
    * All the actions that have been set up, but not acted upon
    */
   protected Set<String> actions = new HashSet<String>();

   /**
    * The data last created in full; returned again after a reset action.
    */
   private Map<String, Object> lastData = new HashMap<String, Object>();

   /**
    * Used to create the data for the chart
    */
   private DataCreator dataCreator;

   /**
    * Read in generateData for the integer keys left, right, top and bottom, each sent only when
    * present.
    */
   private Writable insets;

   /**
    * Contains properties: pan, zoom, click and selectRegion
    */
   private Writable interactions;

   /**
    * Each entry is read for the keys data, parent, dataProperty, unit, style, name and
    * chartDrawStyle.
    */
   private List<Structure> modelEntries;

   /**
    * Read for lowerBound, upperBound, boundsUnit, grid and label; bounds are Dates for time-based
    * charts and Numbers otherwise.
    */
   private Writable xAxisDef;

   /**
    * Recomputed by evaluateViewData: starts true and is cleared as soon as any dataset has an
    * xValue closure returning a number, so one numeric dataset makes the whole chart numeric.
    */
   private boolean xIsDate;

   /**
    * Reset to null at the start of every generateData and reassigned by each axis during a full
    * build, so the value left is the last axis's common x unit; incremental updates leave it null.
    */
   protected Structure commonXUnit;

   /**
    * Never null: setYAxes replaces a null list with an empty one.
    */
   private List<Writable> yAxisDefs = Collections.emptyList();

   /**
    * Rebuilt on each full build; its order is the axis order sent to the client, and clicked,
    * selectRegion and the region matching in generateData index into it by that position.
    */
   private List<YAxisConfig> yAxisConfigs = Collections.emptyList();

   /**
    * Null until setMode runs; generateData sends FULL while it is null.
    */
   private ChartMode mode;

   /**
    * Set from the property or by selectRegion; its yUnit decides which axis the region is drawn
    * against in generateData.
    */
   private Writable selectedRegion;

   public Chart(@NotNull final Type thisType, @NotNull final String id, @NotNull final Container container) {
      super(thisType, id, container);
   }

   /**
    * Repaints only when the new value differs from the current range and is a TimeRange; null or
    * any other type is ignored, so the previous range stays in effect.
    */
   public void setTimeRange(@Nullable final java.lang.Object timeRange) {
      if (this.timeRange == null ? timeRange != null : !this.timeRange.equals(timeRange)) {
         if (timeRange instanceof TimeRange) {
            this.timeRange = (TimeRange) timeRange;
            repaint();
         }
      }
   }

   /**
    * Converts any input to a ChartMode: null gives FULL, a ChartMode is used as is, a Structure
    * goes through ChartMode.valueOf(Structure), and anything else is looked up by its toString
    * name. Any conversion failure is logged and falls back to FULL, so newMode is never null and a
    * repaint only follows an actual change.
    */
   public void setMode(@Nullable final java.lang.Object mode) {
      ChartMode newMode;
      if (mode == null) {
         newMode = ChartMode.FULL;
      }
      else if (mode instanceof ChartMode) {
         newMode = (ChartMode) mode;
      }
      else if (mode instanceof Structure) {
         try {
            newMode = ChartMode.valueOf((Structure) mode);
         }
         catch (final Exception e) {
            LOG.warn("Could not convert data object set on mode property to ChartMode enum", e);
            newMode = ChartMode.FULL;
         }
      }
      else {
         try {
            newMode = ChartMode.valueOf(mode.toString());
         }
         catch (final Exception e) {
            LOG.warn("Could not convert object set on mode property to ChartMode enum", e);
            newMode = ChartMode.FULL;
         }
      }

      if (this.mode == null ? newMode != null : !this.mode.equals(newMode)) {
         this.mode = newMode;
         repaint();
      }
   }

   /**
    * Same change test as setTimeRange: only a differing Writable is stored and repainted; null is
    * ignored rather than clearing the insets.
    */
   public void setInsets(@Nullable final java.lang.Object insets) {
      if (this.insets == null ? insets != null : !this.insets.equals(insets)) {
         if (insets instanceof Writable) {
            this.insets = (Writable) insets;
            repaint();
         }
      }
   }

   /**
    * Accepts only a differing Writable; the stored object is later read for the pan, zoom, click
    * and selectRegion flags.
    */
   public void setInteractions(@Nullable final java.lang.Object interactions) {
      if (this.interactions == null ? interactions != null : !this.interactions.equals(interactions)) {
         if (interactions instanceof Writable) {
            this.interactions = (Writable) interactions;
            repaint();
         }
      }
   }

   /**
    * Accepts only a differing Writable; a null value does not remove an existing x axis
    * definition.
    */
   public void setXAxis(@Nullable final java.lang.Object xAxisDef) {
      if (this.xAxisDef == null ? xAxisDef != null : !this.xAxisDef.equals(xAxisDef)) {
         if (xAxisDef instanceof Writable) {
            this.xAxisDef = (Writable) xAxisDef;
            repaint();
         }
      }
   }

   /**
    * Stores the list without copying and derives timeRange from the first entry whose data, or
    * failing that whose parent, is time aware with a non-null range. If no entry provides one, the
    * previous timeRange stays. Unlike the other setters it repaints unconditionally.
    */
   public void setModel(@Nullable final List<Structure> model) {
      this.modelEntries = model;
      if (this.modelEntries != null) {
         for (final Structure entry : this.modelEntries) {
            final Structure data = (Structure) entry.get("data");
            if (data instanceof TimeAware) {
               final TimeRange objTimeRange = ((TimeAware) data).getTimeRange();
               if (objTimeRange != null) {
                  this.timeRange = objTimeRange;
                  break;
               }
            }
            // The parent is consulted for the same entry only when its data object gave no range;
            // the break stops at the first range found.
            final Structure parent = (Structure) entry.get("parent");
            if (parent instanceof TimeAware) {
               final TimeRange objTimeRange = ((TimeAware) parent).getTimeRange();
               if (objTimeRange != null) {
                  this.timeRange = objTimeRange;
                  break;
               }
            }
         }
      }
      repaint();
   }

   /**
    * Null is normalised to an empty list so evaluateViewData can fall back to one automatic axis.
    */
   public void setYAxes(@Nullable final List<Writable> yAxisDefs) {
      this.yAxisDefs = (yAxisDefs != null) ? yAxisDefs : Collections.<Writable> emptyList();
      repaint();
   }

   /**
    * Unlike the other setters, a null value clears the stored region and repaints; non-Writable
    * values are ignored.
    */
   public void setSelectedRegion(@Nullable final java.lang.Object selectedRegion) {
      if (this.selectedRegion == null ? selectedRegion != null : !this.selectedRegion.equals(selectedRegion)) {
         if (selectedRegion instanceof Writable) {
            this.selectedRegion = (Writable) selectedRegion;
            repaint();
         }
         else if (selectedRegion == null) {
            this.selectedRegion = null;
            repaint();
         }
      }
   }

   /**
    * Routes each chart property to its setter by name and passes every other name to the base
    * view.
    */
   @Override
   protected void setImpl(@NotNull final Property property, @NotNull final String propertyName, @Nullable final Object value) {
      if ("timeRange".equals(propertyName)) {
         setTimeRange(value);
      }
      else if ("mode".equals(propertyName)) {
         setMode(value);
      }
      else if ("insets".equals(propertyName)) {
         setInsets(value);
      }
      else if ("interactions".equals(propertyName)) {
         setInteractions(value);
      }
      else if ("xAxis".equals(propertyName)) {
         setXAxis(value);
      }
      else if ("model".equals(propertyName)) {
         // The element types are not checked here; a list holding other objects fails later with a
         // ClassCastException when its entries are read.
         @SuppressWarnings("unchecked")
         final List<Structure> tmp = (List<Structure>) value;
         setModel(tmp);
      }
      else if ("yAxes".equals(propertyName)) {
         @SuppressWarnings("unchecked")
         final List<Writable> tmp = (List<Writable>) value;
         setYAxes(tmp);
      }
      else if ("selectedRegion".equals(propertyName)) {
         setSelectedRegion(value);
      }
      else {
         super.setImpl(property, propertyName, value);
      }
   }

   @NotNull
   @Override
   public Map<String, ?> getClientSpec() {
      // Identifies this view to the client as type "Chart".
      return buildClientSpec("Chart");
   }

   @Nullable
   @Override
   protected java.lang.Object getViewData() {
      // A reset returns the map from the last full build unchanged; only the reset flag is
      // consumed here, so any pending setTime or getData flag survives to the next call.
      if (actions.contains("reset")) {
         actions.remove("reset");
         return lastData;
      }
      final Map<String, Object> data = new HashMap<String, Object>();

      // True from the first setTime until reset clears modifiedTimeRange, so every later build
      // stays in incremental mode meanwhile.
      final boolean isTimeModified = (modifiedTimeRange != null) ? true : false;
      // Both flags are consumed here whether or not the branch below uses them, so a pending
      // action is acted on at most once.
      final boolean setTimeAction = actions.contains(SET_TIME_ACTION);
      if (setTimeAction) {
         actions.remove(SET_TIME_ACTION);
      }
      final boolean getDataAction = actions.contains(GET_DATA_ACTION);
      if (getDataAction) {
         actions.remove(GET_DATA_ACTION);
      }
      if (isTimeModified && (setTimeAction == false) && (getDataAction == false)) {
         // The time was modified on the client, but this refresh was not triggered by a
         // time action, so leave the client's time alone.
         return null;
      }

      // Priority of the visible range: an explicit data fetch, then a panned range, then the base
      // range.
      final TimeRange localTimeRange;
      if (getDataAction) {
         localTimeRange = getDataTimeRange;
      }
      else if (isTimeModified) {
         localTimeRange = modifiedTimeRange;
      }
      else {
         localTimeRange = timeRange;
      }

      // Without a range nothing can be drawn; an error is reported only when there is model data
      // to show, and an empty model yields an empty map.
      if (localTimeRange == null) {
         if ((modelEntries != null) && !modelEntries.isEmpty()) {
            LOG.error("The time range is not set or is null. The chart cannot be drawn.");
            data.put("error", "Time range is not set or null.");
         }
         return data;
      }

      // xIsDate here still holds the value from the previous evaluateViewData run (false before
      // the first one), since a full build only re-evaluates further down.
      final TimeRange dataTimeRange;
      if ((!getDataAction) && xIsDate) {
         final Date start = localTimeRange.getStart();
         Date end = localTimeRange.getEnd();
         final Date timestamp = localTimeRange.getTimestamp();
         // The data range pads the visible range by half its span on each side so a pan can show
         // neighbouring data, with the end capped at the timestamp. Example: visible 10:00 to
         // 11:00 with timestamp 12:00 gives a 60-minute span, so the data range becomes 09:30 to
         // 11:30; with timestamp 11:10 the end becomes 11:10; an end at or after the timestamp is
         // left unchanged.
         final long range = end.getTime() - start.getTime();
         if (end.before(timestamp)) {
            // Don't allow data beyond the timestamp
            end = new Date(Math.min(end.getTime() + range / 2, timestamp.getTime()));
         }
         final Date dataStart = new Date(start.getTime() - range / 2);
         // The padded range carries the base range's timestamp, not that of the panned range.
         dataTimeRange = new TimeRange(dataStart, end, timeRange.getTimestamp());
      }
      else {
         // Data fetches and numeric x axes load exactly the base range without padding.
         dataTimeRange = timeRange;
      }

      // Tells the client whether to replace its existing points (panned range) and whether to
      // append them (data fetch).
      data.put("dataReplace", isTimeModified ? true : false);
      data.put("dataAppend", getDataAction);

      // Both incremental branches reuse the DataCreator from the last full build, so its time
      // base, and with it the client's x offsets, stay the same; they need a full build to have
      // happened first.
      if (getDataAction) {
         // A fetch uses getDataTimeRange both as the data range and as the visible range, since
         // localTimeRange was set to it above.
         dataCreator.update(data, getDataTimeRange, localTimeRange);
      }
      else if (isTimeModified) {
         dataCreator.update(data, dataTimeRange, localTimeRange);
      }
      else {
         // A full build re-derives the axis configuration first, because the DataCreator reads the
         // yAxisConfigs and xIsDate that this produces.
         evaluateViewData(timeRange);
         // A fresh DataCreator fixes the time base at the start of the base range; its unit
         // catalogue also starts empty.
         dataCreator = new DataCreator(timeRange);
         dataCreator.create(data, dataTimeRange, timeRange);

         // Only full builds are cached for reset, so a reset always restores the unpanned view.
         lastData = data;
      }

      return data;
   }

   /**
    * Rebuilds yAxisConfigs from three possible sources. An axis definition with a "data" list
    * picks its datasets through each entry's modelEntriesClosure and attaches that entry's
    * closures to them; an axis definition without "data" receives every model entry; with no axis
    * definitions one automatic axis receives every model entry, and with a null model too the list
    * stays empty. Along the way xIsDate is reduced with each dataset's date flag.
    */
   protected void evaluateViewData(@NotNull final TimeRange localTimeRange) {
      xIsDate = true;
      yAxisConfigs = new ArrayList<YAxisConfig>();
      if ((yAxisDefs != null) && !yAxisDefs.isEmpty()) {
         for (final Writable yAxisDef : yAxisDefs) {
            // Null axis definitions are skipped entirely and produce no axis, which shifts the
            // indices of later axes.
            if (yAxisDef == null) {
               continue;
            }

            // An axis object is created even when the model is null, so axis definitions still
            // yield axes carrying only grid, position and label.
            final YAxisConfig yConfig = new YAxisConfig();
            if (modelEntries != null) {
               final List<Structure> axisDataDefs = (List<Structure>) yAxisDef.get("data");
               if (axisDataDefs != null) {
                  for (final Structure axisDataDef : axisDataDefs) {
                     List<Structure> axisModelEntries = null;
                     // The closure is invoked with no arguments and must return the model entries
                     // for this axis; a failed invocation is logged and this axis data definition
                     // contributes no datasets.
                     final Function axisModelEntriesExpression = (Function) axisDataDef.get("modelEntriesClosure");
                     if (axisModelEntriesExpression != null) {
                        try {
                           @SuppressWarnings("unchecked")
                           final List<Structure> tmp = (List<Structure>) axisModelEntriesExpression.invoke();
                           axisModelEntries = tmp;
                        }
                        catch (final InvocationException be) {
                           LOG.warn("Error evaluating y axis model entries closure", be);
                        }
                     }
                     if (axisModelEntries != null) {
                        // Walk down the model entries that match this axis and process that
                        for (final Structure entry : axisModelEntries) {
                           if (entry == null) {
                              continue;
                           }
                           final Structure entryData = (Structure) entry.get("data");
                           if (entryData != null) {
                              // addData returns null and records nothing when the entry's data is
                              // not a Structure, so none of the closures below are attached for
                              // it.
                              final AxisDataConfig mc = yConfig.addData(entryData, (Property) entry.get("dataProperty"),
                                    (Structure) entry.get("unit"), (Structure) entry.get("style"), (String) entry.get("name"));
                              if (mc != null) {

                                 final Function upperBoundExpression = (Function) axisDataDef
                                       .get("upperBoundClosure");
                                 if (upperBoundExpression != null) {
                                    mc.setUpperBoundExpression(upperBoundExpression);
                                 }
                                 final Function lowerBoundExpression = (Function) axisDataDef
                                       .get("lowerBoundClosure");
                                 if (lowerBoundExpression != null) {
                                    mc.setLowerBoundExpression(lowerBoundExpression);
                                 }
                                 final Function dpExpression = (Function) axisDataDef.get("dataPointsClosure");
                                 if (dpExpression != null) {
                                    mc.setDataPointsExpression(dpExpression);
                                 }
                                 // setXValueExpression recomputes the dataset's date and numeric
                                 // flags, so it has to run before isXValueDate is read a few lines
                                 // below.
                                 final Function xValueExpression = (Function) axisDataDef.get("xValueClosure");
                                 if (xValueExpression != null) {
                                    mc.setXValueExpression(xValueExpression);
                                 }
                                 final Function xUnitExpression = (Function) axisDataDef.get("xUnitClosure");
                                 if (xUnitExpression != null) {
                                    mc.setXUnitExpression(xUnitExpression);
                                 }
                                 xIsDate = xIsDate && mc.isXValueDate();
                                 final Function yValueExpression = (Function) axisDataDef.get("yValueClosure");
                                 if (yValueExpression != null) {
                                    mc.setYValueExpression(yValueExpression);
                                 }
                                 final Function hasHoleExpression = (Function) axisDataDef.get("hasHoleClosure");
                                 if (hasHoleExpression != null) {
                                    mc.setHasHoleExpression(hasHoleExpression);
                                 }
                                 // The axis data definition's drawStyle takes precedence over the
                                 // model entry's chartDrawStyle; with neither present the dataset
                                 // keeps the LINE default.
                                 Structure drawTypeObj = (Structure) axisDataDef.get("drawStyle");
                                 if (drawTypeObj == null) {
                                    drawTypeObj = (Structure) entry.get("chartDrawStyle");
                                 }
                                 if (drawTypeObj != null) {
                                    mc.setDrawType(DataDrawStyle.valueOf(drawTypeObj));
                                 }
                              }
                           }
                        }
                     }
                  }
               }
               else {
                  // Assign all the model entries to this axis.
                  for (final Structure entry : modelEntries) {
                     final Structure entryData = (Structure) entry.get("data");
                     if (entryData != null) {
                        final AxisDataConfig mc = yConfig.addData(entryData, (Property) entry.get("dataProperty"),
                              (Structure) entry.get("unit"), (Structure) entry.get("style"), (String) entry.get("name"));
                        if (mc != null) {
                           // Overrides of defaults
                           final Structure drawTypeObj = (Structure) entry.get("chartDrawStyle");
                           if (drawTypeObj != null) {
                              mc.setDrawType(DataDrawStyle.valueOf(drawTypeObj));
                           }
                           // Datasets assigned this way have no xValue closure, so their date flag
                           // stays true and they never switch the chart to numeric x.
                           xIsDate = xIsDate && mc.isXValueDate();
                        }
                     }
                  }
               }
            }

            // The grid flag may be null; scaleOneAxisData later sends false in that case.
            yConfig.setGrid((Boolean) yAxisDef.get("grid"));
            final Object axisPositionObj = yAxisDef.get("position");
            if (axisPositionObj != null) {
               // A missing position leaves null, which is sent to the client as an explicit null
               // position.
               yConfig.setPosition(YAxisPosition.valueOf((Structure) axisPositionObj));
            }
            yConfig.setLabel((String) yAxisDef.get("label"));

            yAxisConfigs.add(yConfig);
         }
      }
      else if (modelEntries != null) {
         // We automatically assign all the y axis datasets to a single axis in this case.
         final YAxisConfig yConfig = new YAxisConfig();
         final List<Structure> entries = modelEntries;
         if (entries != null) {
            // Assign all the model entries to this axis.
            for (final Structure entry : entries) {
               if (entry != null) {
                  // Read as a plain Object because addData itself filters out values that are not
                  // Structures.
                  final java.lang.Object data = entry.get("data");
                  if (data != null) {
                     final AxisDataConfig mc = yConfig.addData(data, (Property) entry.get("dataProperty"),
                           (Structure) entry.get("unit"), (Structure) entry.get("style"), (String) entry.get("name"));
                     if (mc != null) {
                        // Overrides of defaults
                        final Structure drawTypeObj = (Structure) entry.get("chartDrawStyle");
                        if (drawTypeObj != null) {
                           mc.setDrawType(DataDrawStyle.valueOf(drawTypeObj));
                        }
                        xIsDate = xIsDate && mc.isXValueDate();
                     }
                  }
               }
            }
         }
         yAxisConfigs.add(yConfig);
      }
   }

   /**
    * Handles a pan or zoom from the client: "start" and "end" must be present epoch-millisecond
    * numbers. The new range borrows the base range's timestamp, and the flag makes the next
    * getViewData send data for it in replace mode.
    */
   @ActionHandler
   public void setTime(@NotNull final Map<String, ?> args) {
      final long startTime = ((Number) args.get("start")).longValue();
      final long endTime = ((Number) args.get("end")).longValue();

      final Date startDate = new Date(startTime);
      final Date endDate = new Date(endTime);

      modifiedTimeRange = new TimeRange(startDate, endDate, timeRange.getTimestamp());
      actions.add(SET_TIME_ACTION);
      super.repaint();
   }

   /**
    * Handles a request for more data: the end is clamped to the base timestamp and empty or
    * inverted ranges are dropped without a repaint. Example: start 1000, end 5000, timestamp 3000
    * fetches 1000 to 3000; start 4000 with the same clamped end of 3000 is ignored.
    */
   @ActionHandler
   public void getData(@NotNull final Map<String, ?> args) {
      long startTime = ((Number) args.get("start")).longValue();
      long endTime = ((Number) args.get("end")).longValue();
      endTime = Math.min(endTime, timeRange.getTimestamp().getTime());
      final Date startDate = new Date(startTime);
      final Date endDate = new Date(endTime);
      if (startTime >= endTime) {
         return;
      }
      getDataTimeRange = new TimeRange(startDate, endDate, timeRange.getTimestamp());
      actions.add(GET_DATA_ACTION);
      super.repaint();
   }

   /**
    * Converts a client region into a ChartRegion and emits regionSelected without repainting; the
    * stored region is drawn on the next build. For time-based charts the client's x values are
    * offsets from the DataCreator's time base, e.g. base 1,000,000 and x1 5000 give the Date
    * 1,005,000.
    */
   @ActionHandler
   public void selectRegion(@NotNull final Map<String, ?> args) {
      final Type constructedType = new ConstructedType(CHART_REGION_TYPE, new TypeArgument(xIsDate ? DATE_TYPE
            : NUMBER_TYPE));
      final Writable newRegion = new SimpleWritable(constructedType);
      if (xIsDate) {
         final Number x1 = (Number) args.get("x1");
         final Number x2 = (Number) args.get("x2");
         final long timeBase = dataCreator.getTimeBase();
         newRegion.set("x1", new Date(x1.longValue() + timeBase));
         newRegion.set("x2", new Date(x2.longValue() + timeBase));
      }
      else {
         // Numeric x values are kept as sent; they are already in the chart's common x unit.
         newRegion.set("x1", args.get("x1"));
         newRegion.set("x2", args.get("x2"));
         newRegion.set("xUnit", commonXUnit);
      }
      newRegion.set("y1", args.get("y1"));
      newRegion.set("y2", args.get("y2"));
      // A missing axis index means the first axis; the index must be valid in yAxisConfigs because
      // the region's yUnit is taken from that axis.
      Number yAxisIndex = (Number) args.get("yAxisIndex");
      if (yAxisIndex == null) {
         yAxisIndex = 0;
      }
      // Sets xUnit for both branches, so time-based regions also carry commonXUnit, which is null
      // for them.
      newRegion.set("xUnit", commonXUnit);
      newRegion.set("yUnit", yAxisConfigs.get(yAxisIndex.intValue()).getCommonUnit());
      selectedRegion = newRegion;
      emitEvent("regionSelected", selectedRegion);
   }

   @ActionHandler
   public void unselectRegion() {
      selectedRegion = null;
      emitEvent("regionSelected", selectedRegion);
   }

   @ActionHandler
   public void reset(@Nullable final Map<String, ?> args) {
      this.modifiedTimeRange = null;
      this.actions.add("reset");
      super.repaint();
   }

   @ActionHandler
   public void clicked(@Nullable final Map<String, ?> args) {
      if (args == null) {
         return;
      }
      final java.lang.Object xDataValue = args.get("xDataValue");
      final List<Double> yDataValues = (List<Double>) args.get("yDataValues");
      final List<List<List<Map<?, ?>>>> srcYAxes = (List<List<List<Map<?, ?>>>>) args.get("data");
      final Map<?, ?> closest = (Map<?, ?>) args.get("closest");

      // -1 never equals a loop index, so without "closest" the event carries a null closest point.
      int closestI = -1, closestJ = -1;
      if (closest != null) {
         closestI = ((Number) closest.get("i")).intValue();
         closestJ = ((Number) closest.get("j")).intValue();
      }

      // The clicked x value is taken as absolute milliseconds, not as an offset from the time
      // base.
      final Date outXDataValue = new Date(((Number) xDataValue).longValue());

      Writable closestDataPoint = null;

      final List<Writable> clickYAxes = new ArrayDataList(CLICK_Y_AXIS_LIST_TYPE);
      int i = 0;
      for (final List<List<Map<?, ?>>> srcDatasets : srcYAxes) {
         final YAxisConfig yAxisConfig = yAxisConfigs.get(i);
         final List<AxisDataConfig> dataConfigs = yAxisConfig.getData();
         final Writable clickYAxis = new SimpleWritable(CLICK_Y_AXIS_TYPE);
         clickYAxis.set("dataValue", yDataValues.get(i));
         final List<Writable> clickDatasets = new ArrayDataList(CLICK_DATASET_LIST_TYPE);
         int j = 0;
         for (final List<Map<?, ?>> srcDataPoints : srcDatasets) {
            final AxisDataConfig dataConfig = dataConfigs.get(j);
            final Writable clickDataset = new SimpleWritable(CLICK_DATASET_TYPE);
            clickDataset.set("name", dataConfig.getName());
            final List<Writable> clickDataPoints = new ArrayDataList(CLICK_DATA_POINT_LIST_TYPE);
            int k = 0;
            for (final Map<?, ?> srcDataPoint : srcDataPoints) {
               final Writable clickDataPoint = new SimpleWritable(CLICK_DATA_POINT_TYPE);
               clickDataPoint.set("x", new Date(((Number)srcDataPoint.get("x")).longValue()));
               clickDataPoint.set("y", ((Number)srcDataPoint.get("y")).doubleValue());
               // xDistance must arrive as a Double; it is rounded to whole pixels or units before
               // being sent on.
               clickDataPoint.set("xDistance", (int) Math.round(((Double) srcDataPoint.get("xDistance")).doubleValue()));
               clickDataPoints.add(clickDataPoint);
               // Only the first point (k == 0) of the closest dataset becomes the detailed
               // closest-point record, which also carries the rounded point and overall distances.
               if ((i == closestI) && (j == closestJ) && (k == 0)) {
                  closestDataPoint = new SimpleWritable(CLICK_SPECIFIC_DATA_POINT_TYPE);
                  final Number xDistance = (Number) srcDataPoint.get("xDistance");
                  final Number pDistance = (Number) srcDataPoint.get("pointDistance");
                  final Number distance = (Number) srcDataPoint.get("distance");
                  closestDataPoint.set("yAxisIndex", i);
                  closestDataPoint.set("datasetName", dataConfig.getName());
                  closestDataPoint.set("x", new Date(((Number)srcDataPoint.get("x")).longValue()));
                  closestDataPoint.set("y", ((Number)srcDataPoint.get("y")).doubleValue());
                  closestDataPoint.set("xDistance", (int) Math.round(((Double) xDistance).doubleValue()));
                  closestDataPoint.set("pointDistance", (int) Math.round(((Double) pDistance).doubleValue()));
                  closestDataPoint.set("distance", (int) Math.round(((Double) distance).doubleValue()));
               }
               k++;
            }
            clickDataset.set("dataPoints", clickDataPoints);
            clickDatasets.add(clickDataset);
            j++;
         }
         clickYAxis.set("datasets", clickDatasets);
         clickYAxes.add(clickYAxis);
         i++;
      }

      emitEvent("dataClicked", outXDataValue, clickYAxes, closestDataPoint);
   }

   /**
    * Inference defaults to on only when no property is given; once a property exists, only an
    * inferHoles value of Boolean.TRUE enables it, so a missing annotation turns it off.
    */
   public static boolean isDataInferHole(@Nullable final Property dataProperty) {
      boolean inferHoles = Chart.INFER_HOLES_DEFAULT;
      if (dataProperty != null) {
         final java.lang.Object inferHoleAnnoValue = dataProperty.get("inferHoles");
         inferHoles = inferHoleAnnoValue == Boolean.TRUE;
      }
      return inferHoles;
   }

   /**
    * Gap above which two consecutive observations are split by a hole: 60,000 ms unless the
    * property's inferHoleIfGapGreaterThan annotation gives another number of milliseconds.
    */
   public static long getDataInferHoleGap(@Nullable final Property dataProperty) {
      long inferHolesGap = Chart.INFER_HOLES_GAP_DEFAULT;
      if (dataProperty != null) {
         final java.lang.Object inferHoleGapAnnoValue = dataProperty.get("inferHoleIfGapGreaterThan");
         if (inferHoleGapAnnoValue != null) {
            inferHolesGap = ((Number) inferHoleGapAnnoValue).longValue();
         }
      }
      return inferHolesGap;
   }

   /**
    * Holds the datasets drawn against one y axis, in the order they were added; that order is the
    * dataset index used by clicked and the stacking order in collateOneAxisStackingDataPoints. The
    * grid, position and label come from the axis definition and the common unit is filled in by
    * generateOneAxisDataPoints on full builds.
    */
   public static class YAxisConfig {
      protected List<AxisDataConfig> dataConfigs = new ArrayList<AxisDataConfig>();

      protected Boolean grid = null;

      protected YAxisPosition position = null;

      protected String label = null;

      protected Structure commonUnit;

      /**
       * Wraps the data object in a new AxisDataConfig and appends it; anything that is not a
       * Structure is rejected with null and nothing is added.
       */
      @Nullable
      public AxisDataConfig addData(
            @NotNull final java.lang.Object possibleData,
            @Nullable final Property property,
            @Nullable final Structure unit,
            @Nullable final Structure style,
            final String name) {
         if (!(possibleData instanceof Structure)) {
            return null;
         }
         final Structure dObj = (Structure) possibleData;
         final AxisDataConfig mc = new AxisDataConfig(dObj, property, unit, style, name);
         addDataConfig(mc);
         return mc;
      }

      public void addDataConfig(@NotNull final AxisDataConfig dataConfig) {
         dataConfigs.add(dataConfig);
      }

      @NotNull
      public List<AxisDataConfig> getData() {
         // Returns the live list, so callers see and may change the axis's datasets directly.
         return dataConfigs;
      }

      public void setGrid(@Nullable final Boolean grid) {
         this.grid = grid;
      }

      @Nullable
      public Boolean isGrid() {
         return grid;
      }

      public void setLabel(@Nullable final String label) {
         this.label = label;
      }

      @Nullable
      public String getLabel() {
         return label;
      }

      public void setPosition(@Nullable final YAxisPosition position) {
         this.position = position;
      }

      @Nullable
      public YAxisPosition getPosition() {
         return position;
      }

      public void setCommonUnit(@Nullable final Structure commonUnit) {
         this.commonUnit = commonUnit;
      }

      @Nullable
      public Structure getCommonUnit() {
         return this.commonUnit;
      }
   }

   /**
    * Per-dataset state across one build: the closures set by evaluateViewData, the data object
    * narrowed to the data and visible ranges, the computed x and y lists, several bound sets and
    * the units. generateOneAxisDataPoints fills it in order (time ranges, points, bounds, units)
    * and scaleAndSetOneAxisData and addXYPoints read it back.
    */
   public static class AxisDataConfig {
      /**
       * Shared empty argument array returned before the range-specific argument arrays exist.
       */
      public static final Object[] NO_ARGS = new Object[0];

      /**
       * The name to be shown in the plot and legend
       */
      protected String name;
      /**
       * The data object for this dataset passed in by the user.
       */
      protected Structure dataObject;

      /**
       * A copy of {@link #dataObject} that is the result of being passed the data time span.
       */
      protected Structure dataTRDataObject;

      /**
       * A copy of {@link #dataObject} that is the result of being passed the visible time span.
       */
      protected Structure visibleTRDataObject;

      /**
       * The arguments passed to the expressions with args (bounds and data points expressions)
       */
      protected Object[] dataTRDataObjectArgs;
      /**
       * One-element array holding visibleTRDataObject; the upper and lower bound closures receive
       * it.
       */
      protected Object[] visibleTRDataObjectArgs;

      /**
       * The dataPoints values
       */
      protected List<Number> xVals;

      /**
       * Cumulative stacked totals, filled only for stacking datasets; while it is null getYVals
       * falls back to the raw yDataVals.
       */
      protected List<Double> yVals;

      /**
       * Raw x values: offsets from the time base for date datasets, plain numbers for numeric
       * ones, including midpoints inserted for holes.
       */
      protected List<Number> xDataVals;

      /**
       * Raw y values aligned with xDataVals; NaN marks a hole and null marks an x position
       * inserted while lining up stacked series.
       */
      protected List<Double> yDataVals;

      /**
       * Range of all x values of the dataset, later rescaled in place into the common x unit.
       */
      protected MinMax xDataBounds;

      /**
       * Range of the dataset's own y values that fall in the visible range; stacking widens it to
       * include zero and the running totals.
       */
      protected MinMax yDataBounds;

      /**
       * Bounds derived without the points: configured closure values, metric calibration or the
       * unit's own bounds.
       */
      protected MinMax yDataObjectBounds;

      /**
       * Final y range sent to the client, starting from yDataObjectBounds and widened by the data
       * wherever no bound is configured.
       */
      protected MinMax yBounds;

      /**
       * Boxed so that a null means the bound closure has not been evaluated yet; the getters unbox
       * it and need evaluateLowerBound or evaluateUpperBound to have run.
       */
      protected Double configuredLowerBound;

      protected Double configuredUpperBound;

      /**
       * The property of the data (hole inference annotations and value type)
       */
      protected Property dataProperty;

      /**
       * Result of the xUnit closure, or null without one.
       */
      protected Structure xUnit;

      /**
       * Unit the y values are expressed in, taken from the model entry.
       */
      protected Structure yUnit;

      /**
       * Unit chosen by lookForBestUnit for this dataset's y bounds, used when the axis has no
       * common unit.
       */
      protected Structure bestYUnit;

      protected Structure style;

      /**
       * Null falls back to LINE in getDrawType.
       */
      protected DataDrawStyle drawType;

      protected Function upperBoundExpression;

      protected Function lowerBoundExpression;

      protected Function dataPointsExpression;

      protected Function xValueExpression;

      protected Function xUnitExpression;

      /**
       * Date-based x is the default; only setXValueExpression switches these two flags.
       */
      protected boolean xValueExpressionIsDate = true;

      protected boolean xValueExpressionIsNumeric = false;

      protected Function yValueExpression;

      protected Function hasHoleExpression;

      public AxisDataConfig(
            @NotNull final Structure dataObject,
            @Nullable final Property dataProperty,
            @Nullable final Structure yUnit,
            @Nullable final Structure style,
            final String name) {
         this.dataObject = dataObject;
         this.dataProperty = dataProperty;
         this.yUnit = yUnit;
         this.style = style;
         this.name = name;
      }

      @NotNull
      public String getName() {
         return this.name;
      }

      @NotNull
      public Structure getDataObject() {
         return this.dataObject;
      }

      /**
       * Requires the data object to be TimeAware; the updated object replaces dataObject itself,
       * so each call applies its range to the result of the previous call rather than to the
       * object originally passed in.
       */
      @NotNull
      public Structure applyTimeRangeToDataObject(@NotNull final TimeRange tr) {
         @SuppressWarnings("unchecked")
         final TimeAware<Structure> timeAwareDataObject = (TimeAware<Structure>) this.dataObject;
         return this.dataObject = timeAwareDataObject.update(tr);
      }

      @Nullable
      public Structure getDataTimeRangeDataObject() {
         return this.dataTRDataObject;
      }

      @NotNull
      public Structure createDataTimeRangeDataObject(@NotNull final TimeRange dataTimeRange) {
         // The argument array is built from the narrowed object so closures see data limited to
         // this range.
         this.dataTRDataObject = applyTimeRangeToDataObject(dataTimeRange);
         this.dataTRDataObjectArgs = createDataObjectArguments(this.dataTRDataObject);
         return this.dataTRDataObject;
      }

      @NotNull
      public Structure createVisibleTimeRangeDataObject(@NotNull final TimeRange visibleTimeRange) {
         // Runs after createDataTimeRangeDataObject in generateOneAxisDataPoints, so the visible
         // range is applied to the object already narrowed to the data range.
         this.visibleTRDataObject = applyTimeRangeToDataObject(visibleTimeRange);
         this.visibleTRDataObjectArgs = createDataObjectArguments(this.visibleTRDataObject);
         return this.visibleTRDataObject;
      }

      @NotNull
      public Object[] getDataTRDataObjectArgs() {
         // Gives closures an empty argument array when no data-range object has been created yet.
         return dataTRDataObjectArgs == null ? NO_ARGS : dataTRDataObjectArgs;
      }

      @NotNull
      public Object[] getVisibleTRDataObjectArgs() {
         return visibleTRDataObjectArgs == null ? NO_ARGS : visibleTRDataObjectArgs;
      }

      @Nullable
      public Property getDataProperty() {
         return this.dataProperty;
      }

      public void setXVals(@Nullable final List<Number> xVals) {
         this.xVals = xVals;
      }

      @Nullable
      public List<Number> getXVals() {
         // Prefers the explicitly set x values and otherwise falls back to the raw ones.
         return this.xVals == null ? this.xDataVals : this.xVals;
      }

      public Number[] getXValsArray() {
         final List<Number> localXVals = getXVals();
         return localXVals != null ? localXVals.toArray(new Number[1]) : null;
      }

      public void setXDataVals(@Nullable final List<Number> xDataVals) {
         this.xDataVals = xDataVals;
      }

      @Nullable
      public List<Number> getXDataVals() {
         return this.xDataVals;
      }

      public void setYDataVals(@Nullable final List<Double> yDataVals) {
         this.yDataVals = yDataVals;
      }

      @Nullable
      public List<Double> getYDataVals() {
         return this.yDataVals;
      }

      public Double[] getYDataValsArray() {
         return this.yDataVals != null ? this.yDataVals.toArray(new Double[1]) : null;
      }

      public void setYVals(@Nullable final List<Double> yVals) {
         this.yVals = yVals;
      }

      @Nullable
      public List<Double> getYVals() {
         // Stacking datasets return their cumulative totals; all others return their raw values.
         return this.yVals == null ? this.yDataVals : this.yVals;
      }

      public Double[] getYValsArray() {
         final List<Double> localYVals = getYVals();
         return localYVals != null ? localYVals.toArray(new Double[1]) : null;
      }

      public void setXDataBounds(@Nullable final MinMax xDataBounds) {
         this.xDataBounds = xDataBounds;
      }

      @Nullable
      public MinMax getXDataBounds() {
         return this.xDataBounds;
      }

      public void setYDataBounds(@Nullable final MinMax yDataBounds) {
         this.yDataBounds = yDataBounds;
      }

      @Nullable
      public MinMax getYDataBounds() {
         return this.yDataBounds;
      }

      public void setYDataObjectBounds(@Nullable final MinMax yDataObjectBounds) {
         this.yDataObjectBounds = yDataObjectBounds;
      }

      @Nullable
      public MinMax getYDataObjectBounds() {
         return this.yDataObjectBounds;
      }

      public void setYBounds(@Nullable final MinMax yBounds) {
         this.yBounds = yBounds;
      }

      @Nullable
      public MinMax getYBounds() {
         return this.yBounds;
      }

      public void setXUnit(@Nullable final Structure xUnit) {
         this.xUnit = xUnit;
      }

      @Nullable
      public Structure getXUnit() {
         return this.xUnit;
      }

      @Nullable
      public Structure getYUnit() {
         return this.yUnit;
      }

      public void setBestYUnit(@Nullable final Structure bestYUnit) {
         this.bestYUnit = bestYUnit;
      }

      @Nullable
      public Structure getBestYUnit() {
         return this.bestYUnit;
      }

      @Nullable
      public Structure getStyle() {
         return this.style;
      }

      public void setDrawType(@Nullable final DataDrawStyle drawType) {
         this.drawType = drawType;
      }

      @NotNull
      public DataDrawStyle getDrawType() {
         // Datasets without a configured draw style are drawn as lines.
         return drawType == null ? DataDrawStyle.LINE : drawType;
      }

      public void setUpperBoundExpression(final Function upperBoundExpression) {
         this.upperBoundExpression = upperBoundExpression;
      }

      /**
       * Stores and returns NaN when there is no closure, it returns null or it fails; callers
       * treat NaN as "no configured bound".
       */
      public double evaluateUpperBound(@NotNull final Object[] args) {
         configuredUpperBound = evaluateNumericExpression(upperBoundExpression, args, "data", "upperBound");
         return configuredUpperBound;
      }

      public double getConfiguredUpperBound() {
         return configuredUpperBound;
      }

      public void setLowerBoundExpression(final Function lowerBoundExpression) {
         this.lowerBoundExpression = lowerBoundExpression;
      }

      public double evaluateLowerBound(@NotNull final Object[] args) {
         configuredLowerBound = evaluateNumericExpression(lowerBoundExpression, args, "data", "lowerBound");
         return configuredLowerBound;
      }

      public double getConfiguredLowerBound() {
         return configuredLowerBound;
      }

      public void setDataPointsExpression(final Function dataPointsExpression) {
         this.dataPointsExpression = dataPointsExpression;
      }

      public Function getDataPointsExpression() {
         return dataPointsExpression;
      }

      /**
       * Returns null without a closure or on failure, which makes generateOneAxisDataPoints skip
       * the dataset.
       */
      public List<Structure> evaluateDataPoints(@NotNull final Object[] args) {
         @SuppressWarnings("unchecked")
         final List<Structure> tmp = (List<Structure>) evaluateExpression(dataPointsExpression, args, "data", "dataPoints");
         return tmp;
      }

      /**
       * Decides between date and numeric x from the closure's declared type: if the type argument
       * at index 1, the return type, is assignable to NUMBER_TYPE the dataset becomes numeric; any
       * other or undeterminable type, and a null closure, keep it date based.
       */
      public void setXValueExpression(final Function xValueExpression) {
         this.xValueExpression = xValueExpression;
         xValueExpressionIsDate = true;
         xValueExpressionIsNumeric = false;
         if ((xValueExpression != null) && (xValueExpression instanceof TypedObject)) {
            final com.raldaro.forge.data.Type functionType = ((TypedObject) xValueExpression).getType();
            final List<com.raldaro.forge.data.TypeArgument> typeArgs = functionType.getTypeArguments();
            if (typeArgs.size() > 1) {
               final com.raldaro.forge.data.TypeArgument retTypeArg = typeArgs.get(1);
               final com.raldaro.forge.data.Type retType = retTypeArg.getType();
               if (Chart.NUMBER_TYPE.isAssignableFrom(retType)) {
                  xValueExpressionIsNumeric = true;
                  xValueExpressionIsDate = false;
               }
            }
         }
      }

      public Function getXValueExpression() {
         return xValueExpression;
      }

      public boolean isXValueDate() {
         return xValueExpressionIsDate;
      }

      public boolean isXValueNumeric() {
         return xValueExpressionIsNumeric;
      }

      public void setXUnitExpression(final Function xUnitExpression) {
         this.xUnitExpression = xUnitExpression;
      }

      public Function getXUnitExpression() {
         return xUnitExpression;
      }

      public void setYValueExpression(final Function yValueExpression) {
         this.yValueExpression = yValueExpression;
      }

      public Function getYValueExpression() {
         return this.yValueExpression;
      }

      public void setHasHoleExpression(final Function hasHoleExpression) {
         this.hasHoleExpression = hasHoleExpression;
      }

      public Function getHasHoleExpression() {
         return hasHoleExpression;
      }

      /**
       * generateOneAxisDataPoints calls this with one argument, the data property's value type, or
       * null when the dataset has no property.
       */
      public Structure evaluateXUnit(final Object[] args) {
         return (Structure) evaluateExpression(xUnitExpression, args, "data point", "xUnit");
      }

      public java.lang.Object evaluateXValue(final Object[] args) {
         return evaluateExpression(xValueExpression, args, "data point", "xValue");
      }

      /**
       * NaN stands for a missing y value and is later sent as a hole.
       */
      public double evaluateYValue(final Object[] args) {
         return evaluateNumericExpression(yValueExpression, args, "data point", "yValue");
      }

      /**
       * A missing closure, null result or failed invocation means no hole.
       */
      public boolean evaluateHasHole(final Object[] args) {
         return evaluateBooleanExpression(hasHoleExpression, args, "data point", "hasHole");
      }

      @NotNull
      protected Object[] createDataObjectArguments(final Structure argDataObject) {
         final Object[] args = new Object[1];
         args[0] = argDataObject;
         return args;
      }

      /**
       * Argument layout for the per-point closures: the data-range data object, the current point
       * and the previous kept point, which is null for the first point.
       */
      @NotNull
      protected Object[] createDataPointArguments(
            @Nullable final Structure argDataObject,
            @Nullable final Structure currentDataPoint,
            @Nullable final Structure previousDataPoint) {
         final Object[] args = new Object[3];
         args[0] = argDataObject; // The data object
         args[1] = currentDataPoint; // The current data point
         args[2] = previousDataPoint; // The previous data point
         return args;
      }

      /**
       * Shared invoker for the object-valued closures: invocation failures are logged with context
       * such as "data point xValue" and turned into null.
       */
      private static Object evaluateExpression(
            @Nullable final Function expression,
            @NotNull final Object[] args, @NotNull final String propertyContext,

            @NotNull final String propertyName) {
         if (expression != null) {
            try {
               return expression.invoke(args);
            }
            catch (final InvocationException be) {
               LOG.warn("Error evaluating " + propertyContext + " " + propertyName + " expression", be);
            }
         }
         return null;
      }

      /**
       * Maps a null result and an invocation failure alike to NaN, so callers cannot tell them
       * apart.
       */
      private static double evaluateNumericExpression(
            @Nullable final Function expression,
            @NotNull final Object[] args, @NotNull final String propertyContext,
            @NotNull final String propertyName) {
         if (expression != null) {
            try {
               final Number boundValue = (Number) expression.invoke(args);
               if (boundValue == null) {
                  return Double.NaN;
               }
               return boundValue.doubleValue();
            }
            catch (final InvocationException be) {
               LOG.warn("Error evaluating " + propertyContext + " " + propertyName + " expression", be);
            }
         }
         return Double.NaN;
      }

      private static boolean evaluateBooleanExpression(
            @Nullable final Function expression,
            @NotNull final Object[] args, @NotNull final String propertyContext,
            @NotNull final String propertyName) {
         if (expression != null) {
            try {
               final Boolean boundValue = (Boolean) expression.invoke(args);
               if (boundValue == null) {
                  return false;
               }
               return boundValue;
            }
            catch (final InvocationException be) {
               LOG.warn("Error evaluating " + propertyContext + " " + propertyName + " expression", be);
            }
         }
         return false;
      }
   }

   /**
    * Running minimum and maximum. The no-argument constructor starts from the sentinels MAX_VALUE
    * and -MAX_VALUE so the first merge sets both ends, and scaleOneAxisData compares against these
    * sentinels to tell whether any value was merged.
    */
   public static class MinMax {
      protected double min;

      protected double max;

      public MinMax() {
         min = Double.MAX_VALUE;
         max = -Double.MAX_VALUE;
      }

      public MinMax(final double min, final double max) {
         this.min = min;
         this.max = max;
      }

      public double getMin() {
         return min;
      }

      public void setMin(final double min) {
         this.min = min;
      }

      public double getMax() {
         return max;
      }

      public void setMax(final double max) {
         this.max = max;
      }

      /**
       * Math.min propagates NaN, which is why the callers in getXYPoints only merge non-NaN y
       * values.
       */
      public void mergeMin(final double newMin) {
         this.min = Math.min(min, newMin);
      }

      public void mergeMax(final double newMax) {
         this.max = Math.max(max, newMax);
      }

   }

   /**
    * Non-static inner class that computes the client data from the chart's fields (xIsDate,
    * yAxisConfigs, xAxisDef, selectedRegion, insets, interactions, mode) and writes back
    * commonXUnit and each axis's common unit. The visible start at construction becomes baseMs,
    * and every date x value it produces is an offset from it.
    */
   public class DataCreator {
      private long baseMs;

      /**
       * Unit types seen by lookForBestUnit during this creator's lifetime; each full build starts
       * with a new, empty set.
       */
      private Set<com.raldaro.forge.data.Type> unitCatalogue;

      public DataCreator(@NotNull final TimeRange visibleTimeRange) {
         final Date start = visibleTimeRange.getStart();
         baseMs = start.getTime();
         unitCatalogue = new HashSet<com.raldaro.forge.data.Type>();
      }

      public long getTimeBase() {
         return baseMs;
      }

      /**
       * Full build: points plus x axis, unit catalogue, styling, insets, interactions and region.
       */
      public void create(
            @NotNull final Map<String, java.lang.Object> data,
            @NotNull final TimeRange dataTimeRange, @NotNull final TimeRange visibleTimeRange) {
         generateData(data, dataTimeRange, visibleTimeRange, false);
      }

      /**
       * Incremental build: only point data, y bounds and the time span are produced; units,
       * styling and x axis settings keep what the client already has.
       */
      public void update(
            @NotNull final Map<String, java.lang.Object> data,
            @NotNull final TimeRange dataTimeRange, @NotNull final TimeRange visibleTimeRange) {
         generateData(data, dataTimeRange, visibleTimeRange, true);
      }

      /**
       * Runs in two passes over the axes. The first computes points, bounds and units per axis,
       * carrying the common-x-unit search flag across axes. The second scales every dataset into
       * the chosen units and collects the overall x range, which needs the first pass finished
       * because commonXUnit is only final after the last axis.
       */
      protected void generateData(
            @NotNull final Map<String, java.lang.Object> data,
            @NotNull final TimeRange dataTimeRange, @NotNull final TimeRange visibleTimeRange, final boolean dataOnly) {
         // Y Axis Data
         final List<java.lang.Object> axisDataList = new ArrayList<java.lang.Object>();
         final MinMax xAxisBounds = new MinMax();

         // Only numeric x axes look for a common unit; time-based axes are sent as millisecond
         // offsets.
         boolean lookForCommonXUnit = !xIsDate ? true : false;
         commonXUnit = null;
         // Calculate upper and lower bounds on all datasets
         for (final YAxisConfig yAxisConfig : yAxisConfigs) {
            lookForCommonXUnit = generateOneAxisDataPoints(yAxisConfig, dataTimeRange, visibleTimeRange, dataOnly,
                  lookForCommonXUnit);
         }

         // Finds the axis a selected region belongs to: the first axis whose common unit has the
         // same type as the region's yUnit, or the first axis when the region has no yUnit.
         // Example: region unit type matching the second of two axes gives index 1. If no axis
         // matches, the counter stops at the last axis.
         int selectedRegionYIndex = -1;
         boolean foundYUnit = false;
         for (final YAxisConfig yAxisConfig : yAxisConfigs) {
            final Map<String, java.lang.Object> axisData = new HashMap<String, java.lang.Object>();
            scaleOneAxisData(axisData, yAxisConfig, data, dataTimeRange, visibleTimeRange, dataOnly, xAxisBounds);

            axisDataList.add(axisData);

            if ((selectedRegion != null) && !foundYUnit) {
               selectedRegionYIndex += 1;
               final Structure regionYUnit = (Structure) selectedRegion.get("yUnit");
               final Structure yAxisUnit = yAxisConfig.getCommonUnit();
               if (regionYUnit == null) {
                  foundYUnit = true;
               }
               else if (yAxisUnit != null) {
                  if (yAxisUnit.getType().equals(regionYUnit.getType())) {
                     foundYUnit = true;
                  }
               }
            }
         }
         data.put("yAxisData", axisDataList);

         // X Axis Data
         Number minX = null;
         Number maxX = null;
         boolean exactMin = false;
         boolean exactMax = false;
         // Time-based x bounds are always sent as exact. Without configured bounds they span from
         // 0, the visible start, to the visible end; e.g. visible 10:00 to 11:00 gives 0 to
         // 3,600,000.
         if (xIsDate) {
            exactMin = true;
            exactMax = true;
            Date lb = null, ub = null;
            if (xAxisDef != null) {
               lb = (Date) xAxisDef.get("lowerBound");
               ub = (Date) xAxisDef.get("upperBound");
            }
            if (lb == null) {
               minX = 0L;
            }
            else {
               minX = lb.getTime() - baseMs;
            }
            if (ub == null) {
               final Date end = visibleTimeRange.getEnd();
               final long endMs = end.getTime();
               maxX = endMs - baseMs;
            }
            else {
               maxX = ub.getTime() - baseMs;
            }
         }
         else if (xAxisDef != null) {
            final Structure minMaxXUnit = (Structure) xAxisDef.get("boundsUnit");
            // Configured bounds are converted from boundsUnit into the common x unit only when
            // both exist and differ.
            final boolean xScaling = (minMaxXUnit != null && commonXUnit != null && !minMaxXUnit.equals(commonXUnit));

            minX = (Number) xAxisDef.get("lowerBound");
            if (minX != null) {
               exactMin = true;
               if (xScaling) {
                  minX = UnitUtils.scaleValue(minX.doubleValue(), minMaxXUnit, commonXUnit);
               }
            }

            maxX = (Number) xAxisDef.get("upperBound");
            if (maxX != null) {
               exactMax = true;
               if (xScaling) {
                  maxX = UnitUtils.scaleValue(maxX.doubleValue(), minMaxXUnit, commonXUnit);
               }
            }
         }
         if (!dataOnly) {
            final Map<String, java.lang.Object> xAxisData = new HashMap<String, java.lang.Object>();
            if (minX != null) {
               xAxisData.put("minX", minX);
            }
            else {
               // Falls back to the data's x range; with no datasets the MinMax sentinels are sent.
               xAxisData.put("minX", xAxisBounds.getMin());
            }
            if (maxX != null) {
               xAxisData.put("maxX", maxX);
            }
            else {
               xAxisData.put("maxX", xAxisBounds.getMax());
            }
            xAxisData.put("exactMin", exactMin);
            xAxisData.put("exactMax", exactMax);
            Boolean xAxisGrid = null;
            if (xAxisDef != null) {
               xAxisGrid = (Boolean) xAxisDef.get("grid");
            }
            if (xAxisGrid != null) {
               xAxisData.put("grid", xAxisGrid);
            }
            else {
               xAxisData.put("grid", false);
            }
            xAxisData.put("timeBased", xIsDate);
            if (xAxisDef != null) {
               final String xLabel = (String) xAxisDef.get("label");
               if (xLabel != null) {
                  xAxisData.put("label", xLabel);
               }
            }
            if (commonXUnit != null) {
               xAxisData.put("unit", commonXUnit.get("name"));
               xAxisData.put("unitGroup", commonXUnit.getType().getName());
            }

            data.put("xAxisData", xAxisData);
         }

         // Unit catalogue
         if (!dataOnly) {
            // For every unit type in use, lists all its static instances so the client can offer
            // and perform conversions between them.
            final List<java.lang.Object> unitDataList = new ArrayList<java.lang.Object>();
            for (final com.raldaro.forge.data.Type unitType : unitCatalogue) {
               final Map<String, java.lang.Object> unitGroupData = new HashMap<String, java.lang.Object>();
               final List<java.lang.Object> unitGroupList = new ArrayList<java.lang.Object>();
               for (final Structure unit : unitType.getStaticInstances()) {
                  unitGroupList.add(UnitUtils.createUnitData(unit));
               }
               unitGroupData.put("groupName", unitType.getName());
               unitGroupData.put("groupUnits", unitGroupList);
               unitDataList.add(unitGroupData);
            }
            data.put("unitCatalogue", unitDataList);
         }

         // Misc
         data.put("timeStart", dataTimeRange.getStart().getTime());
         data.put("timeEnd", dataTimeRange.getEnd().getTime());
         if (!dataOnly) {
            data.put("timeBase", baseMs);
            data.put("timestamp", dataTimeRange.getTimestamp().getTime());
            data.put("mode", (mode != null) ? mode.name() : ChartMode.FULL.name());
            data.put("historical", false);
            data.put("axisLabelPosition", "opposite");

            if (insets != null) {
               final Integer left = (Integer) insets.get("left");
               if (left != null) {
                  data.put("leftInset", left);
               }
               final Integer right = (Integer) insets.get("right");
               if (right != null) {
                  data.put("rightInset", right);
               }
               final Integer top = (Integer) insets.get("top");
               if (top != null) {
                  data.put("topInset", top);
               }
               final Integer bottom = (Integer) insets.get("bottom");
               if (bottom != null) {
                  data.put("bottomInset", bottom);
               }
            }

            if (interactions != null) {
               data.put("pannable", interactions.get("pan"));
               data.put("zoomable", interactions.get("zoom"));
               data.put("clickable", interactions.get("click"));
               data.put("regionSelectable", interactions.get("selectRegion"));
            }
            else {
               // Without an interactions object the chart defaults to pannable, zoomable and
               // clickable, with region selection off.
               data.put("pannable", true);
               data.put("zoomable", true);
               data.put("clickable", true);
               data.put("regionSelectable", false);
            }

            if (selectedRegion != null) {
               final Structure selectedRegionXUnit = (Structure) selectedRegion.get("xUnit");
               final Structure selectedRegionYUnit = (Structure) selectedRegion.get("yUnit");
               java.lang.Object x1 = selectedRegion.get("x1");
               java.lang.Object x2 = selectedRegion.get("x2");
               Number y1 = (Number) selectedRegion.get("y1");
               Number y2 = (Number) selectedRegion.get("y2");
               // Date region corners become offsets from baseMs, the same frame as the point data.
               if (x1 instanceof Date) {
                  x1 = ((Date) x1).getTime() - baseMs;
               }
               if (x2 instanceof Date) {
                  x2 = ((Date) x2).getTime() - baseMs;
               }
               // Region x values are converted from the region's unit into the common x unit; a
               // region without an xUnit is sent as is.
               if (selectedRegionXUnit != null) {
                  x1 = UnitUtils.scaleValue(((Number) x1).doubleValue(), selectedRegionXUnit, commonXUnit);
                  x2 = UnitUtils.scaleValue(((Number) x2).doubleValue(), selectedRegionXUnit, commonXUnit);
               }
               // Region y values are converted into the common unit of the matched axis, and only
               // when that axis has one.
               if (selectedRegionYUnit != null) {
                  if ((selectedRegionYIndex >= 0) && (selectedRegionYIndex < yAxisConfigs.size())) {
                     final Structure yAxisUnit = yAxisConfigs.get(selectedRegionYIndex).getCommonUnit();
                     if (yAxisUnit != null) {
                        y1 = UnitUtils.scaleValue(y1.doubleValue(), selectedRegionYUnit, yAxisUnit);
                        y2 = UnitUtils.scaleValue(y2.doubleValue(), selectedRegionYUnit, yAxisUnit);
                     }
                  }
               }
               final Map<String, java.lang.Object> selectedRegionData = new HashMap<String, java.lang.Object>();
               selectedRegionData.put("x1", x1);
               selectedRegionData.put("x2", x2);
               selectedRegionData.put("y1", y1);
               selectedRegionData.put("y2", y2);
               // An out-of-range index, e.g. -1 when there are no axes, is sent as 0.
               selectedRegionData.put("yAxisIndex", (selectedRegionYIndex < 0 || selectedRegionYIndex >= yAxisConfigs.size()) ? 0
                     : selectedRegionYIndex);
               data.put("selectedRegion", selectedRegionData);
            }
         }
      }

      /**
       * Builds one axis's map: the datasets with their scaled points, the axis unit, y bounds only
       * when some dataset contributed (the MinMax sentinels are left out), and on full builds the
       * grid, position and label.
       */
      protected void scaleOneAxisData(
            @NotNull final Map<String, java.lang.Object> axisData, @NotNull final YAxisConfig yAxisConfig,
            @NotNull final Map<String, java.lang.Object> data,
            @NotNull final TimeRange dataTimeRange, @NotNull final TimeRange visibleTimeRange,
            final boolean dataOnly, final MinMax xAxisBounds) {
         final Structure commonYUnit = yAxisConfig.getCommonUnit();

         final MinMax yAxisBounds = new MinMax();
         scaleAndSetOneAxisData(yAxisConfig, axisData, xAxisBounds, yAxisBounds, commonYUnit, dataOnly);
         if (commonYUnit != null) {
            axisData.put("unit", commonYUnit.get("name"));
            axisData.put("unitGroup", commonYUnit.getType().getName());
         }

         if (yAxisBounds.getMin() != Double.MAX_VALUE) {
            axisData.put("lowerBoundY", yAxisBounds.getMin());
         }
         if (yAxisBounds.getMax() != -Double.MAX_VALUE) {
            axisData.put("upperBoundY", yAxisBounds.getMax());
         }

         if (!dataOnly) {
            final Boolean yAxisGrid = yAxisConfig.isGrid();
            if (yAxisGrid != null) {
               axisData.put("grid", yAxisGrid);
            }
            else {
               axisData.put("grid", false);
            }

            final YAxisPosition yAxisPosition = yAxisConfig.getPosition();
            if (yAxisPosition != null) {
               axisData.put("position", yAxisPosition.name());
            }
            else {
               // Position is sent as an explicit null when the axis definition gave none.
               axisData.put("position", null);
            }

            final String yAxisLabel = yAxisConfig.getLabel();
            if (yAxisLabel != null) {
               axisData.put("label", yAxisLabel);
            }
         }
      }

      /**
       * Computes points, bounds and units for every dataset of one axis and returns whether the
       * common-x-unit search should continue on the next axis. Datasets get their points from the
       * dataPoints closure, or a metric's history, and are skipped otherwise. Y bounds start from
       * configured, calibrated or unit bounds and are widened by the data only where no bound is
       * configured. Stacking datasets are finished afterwards in collateOneAxisStackingDataPoints.
       */
      public boolean generateOneAxisDataPoints(
            @NotNull final YAxisConfig yAxisConfig, @NotNull final TimeRange dataTimeRange,
            @NotNull final TimeRange visibleTimeRange, final boolean dataOnly,

            boolean lookForCommonXUnit) {
         boolean lookForCommonYUnit = true;
         boolean someStacking = false;
         int stackingSize = 0;
         Structure commonAxisXUnit = null;
         Structure commonYUnit = null;
         for (final AxisDataConfig dataConfig : yAxisConfig.getData()) {
            // Both ranges are applied through applyTimeRangeToDataObject, which replaces the
            // stored data object, so the visible-range object is derived from the data-range one.
            final Structure dataObject = dataConfig.createDataTimeRangeDataObject(dataTimeRange);
            final Structure visibleDataObject = dataConfig.createVisibleTimeRangeDataObject(visibleTimeRange);

            final boolean isMetric = METRIC.isAssignableFrom(dataObject.getType());
            List<Structure> dataPoints = null;
            if (dataConfig.getDataPointsExpression() == null) {
               if (isMetric) {
                  dataPoints = (List<Structure>) dataObject.get("history");
               }
            }
            else {
               // The dataPoints closure receives the data-range object, so points outside the
               // visible range are loaded too and only the y bounds are restricted later.
               dataPoints = dataConfig.evaluateDataPoints(dataConfig.getDataTRDataObjectArgs());
            }

            // A dataset without points keeps none of the values below, and its previous lists and
            // bounds are left untouched.
            if (dataPoints == null) {
               continue;
            }

            // Set the X Unit
            Structure xUnit = null;
            if (dataConfig.getXUnitExpression() != null) {
               // The xUnit closure receives the data property's value type, not the data object.
               final Object[] args = new Object[1];
               if (dataConfig.dataProperty != null) {
                  args[0] = dataConfig.dataProperty.getValueType();
               }
               else {
                  args[0] = null;
               }
               xUnit = dataConfig.evaluateXUnit(args);
            }
            dataConfig.setXUnit(xUnit);

            // Y Unit is known for each configuration
            final Structure unit = dataConfig.getYUnit();

            final Pair<Double, Double> unitBounds = getUnitBounds(unit);

            final MinMax yBounds = new MinMax();
            final MinMax yDataObjectBounds = new MinMax();
            // Bound closures see the visible-range object; NaN results mean no configured bound.
            final double configuredDataUpper = dataConfig.evaluateUpperBound(dataConfig.getVisibleTRDataObjectArgs());
            final double configuredDataLower = dataConfig.evaluateLowerBound(dataConfig.getVisibleTRDataObjectArgs());
            // Stacked datasets take their bounds from configuration or unit only, because metric
            // calibration describes a single series rather than the stacked sum.
            if (dataConfig.getDrawType().isStacking()) {
               someStacking = true;
               calcDataObjectUpperBoundForStacking(dataConfig, yDataObjectBounds,
                     visibleDataObject, isMetric, configuredDataUpper, unitBounds);
               calcDataObjectLowerBoundForStacking(dataConfig, yDataObjectBounds,
                     visibleDataObject, isMetric, configuredDataLower, unitBounds);
            }
            else {
               calcDataObjectUpperBound(dataConfig, yDataObjectBounds,
                     visibleDataObject, isMetric, configuredDataUpper, unitBounds);
               calcDataObjectLowerBound(dataConfig, yDataObjectBounds,
                     visibleDataObject, isMetric, configuredDataLower, unitBounds);
            }

            final MinMax xDataBounds = new MinMax();
            final MinMax yDataBounds = new MinMax();
            final Pair<List<Number>, List<Double>> xyData =
                  getXYPoints(dataConfig, dataPoints, visibleTimeRange, xDataBounds, yDataBounds);
            dataConfig.setXDataVals(xyData.getFirst());
            dataConfig.setYDataVals(xyData.getSecond());
            dataConfig.setYDataObjectBounds(yDataObjectBounds);
            dataConfig.setYDataBounds(yDataBounds);
            dataConfig.setYBounds(yBounds);
            dataConfig.setXDataBounds(xDataBounds);

            // Aggregation (keep some statistics about the whole set of config data)
            yBounds.setMax(yDataObjectBounds.getMax());
            yBounds.setMin(yDataObjectBounds.getMin());

            if (dataConfig.getDrawType().isStacking()) {
               // Including zero keeps the stack's baseline on screen.
               yDataBounds.mergeMin(0.0);
               yDataBounds.mergeMax(0.0);
               final int seriesSize = xyData.getSecond().size();
               // Only an empty list is created here (the argument is a capacity);
               // collateOneAxisStackingDataPoints appends the cumulative totals.
               dataConfig.setYVals(new ArrayList<Double>(stackingSize));
               stackingSize = Math.max(stackingSize, seriesSize);
            }
            else {
               if (Double.isNaN(configuredDataUpper)) {
                  yBounds.mergeMax(yDataBounds.getMax());
               }

               if (Double.isNaN(configuredDataLower)) {
                  yBounds.mergeMin(yDataBounds.getMin());
               }

               // Get the commonYUnit for all datasets on the axis to be used when displaying the data
               if (!dataOnly) {
                  final Structure scaledYUnit = lookForBestUnit(unit, yBounds);
                  dataConfig.setBestYUnit(scaledYUnit);

                  if (scaledYUnit != null) {
                     if (lookForCommonYUnit) {
                        final Pair<Structure, Boolean> ret = lookForCommonUnit(scaledYUnit, commonYUnit);
                        commonYUnit = ret.getFirst();
                        lookForCommonYUnit = ret.getSecond();
                     }
                  }
                  else {
                     // One dataset whose best unit cannot be determined ends the common y unit
                     // search for the whole axis.
                     commonYUnit = null;
                     lookForCommonYUnit = false;
                  }
               }
            }

            // Get the commonXUnit across datasets to be used when displaying the data
            final Structure scaledXUnit = lookForBestUnit(xUnit, dataConfig.getXDataBounds());
            if (scaledXUnit != null) {
               if (lookForCommonXUnit) {
                  final Pair<Structure, Boolean> ret = lookForCommonUnit(scaledXUnit, commonAxisXUnit);
                  commonAxisXUnit = ret.getFirst();
                  lookForCommonXUnit = ret.getSecond();
               }
            }
            else {
               commonAxisXUnit = null;
               lookForCommonXUnit = false;
            }
         }

         // Stacking is collated only after every dataset has points, because each running total
         // needs all series lined up at the same x positions.
         if (someStacking) {
            commonYUnit = collateOneAxisStackingDataPoints(yAxisConfig, dataOnly, lookForCommonYUnit, commonYUnit);
         }

         if (!dataOnly) {
            yAxisConfig.setCommonUnit(commonYUnit);
            // Each axis overwrites the chart-wide common x unit, so after the first pass it holds
            // the last axis's value.
            commonXUnit = commonAxisXUnit;
         }

         return lookForCommonXUnit;
      }

      /**
       * Lines up and interpolates the stacking series, then at each x position adds them up in
       * dataset order and stores each dataset's running total as its yVals. Example: A with y
       * values 1 and 2 stacked under B with 3 and 4 gives A 1, 2 and B 4, 6. It then finishes
       * bounds and units for the stacked datasets the same way the non-stacking path does.
       */
      protected Structure collateOneAxisStackingDataPoints(
            final YAxisConfig yAxisConfig,
            final boolean dataOnly, boolean lookForCommonUnit,
            Structure commonUnit) {
         final int stackingSize = lineUpOneAxisStackingData(yAxisConfig);

         final List<List<Double>> tmpYs = interpolateOneAxisStackingData(yAxisConfig, stackingSize);
         final int numConfigs = yAxisConfig.getData().size();

         for (int index = 0; index < stackingSize; index++) {
            double running = 0.0d;
            for (int ci = 0; ci < numConfigs; ci++) {
               final List<Double> tmpY = tmpYs.get(ci);
               final AxisDataConfig dataConfig = yAxisConfig.getData().get(ci);
               if (dataConfig.getDrawType().isStacking()) {
                  final Double y = tmpY.get(index);
                  final List<Double> yVals = dataConfig.getYVals();
                  assert yVals != null;
                  if (y != null) {
                     running += y;
                     yVals.add(running);
                  }
                  else {
                     yVals.add(null);
                  }
                  final MinMax yDataBounds = dataConfig.getYDataBounds();
                  assert yDataBounds != null;
                  yDataBounds.mergeMin(running);
                  yDataBounds.mergeMax(running);
               }
            }
         }

         for (final AxisDataConfig dataConfig : yAxisConfig.getData()) {
            if (dataConfig.getDrawType().isStacking()) {
               final MinMax yBounds = dataConfig.getYBounds();
               assert yBounds != null;
               final MinMax yDataBounds = dataConfig.getYDataBounds();
               assert yDataBounds != null;
               if (Double.isNaN(dataConfig.getConfiguredUpperBound())) {
                  yBounds.mergeMax(yDataBounds.getMax());
               }

               if (Double.isNaN(dataConfig.getConfiguredLowerBound())) {
                  yBounds.mergeMin(yDataBounds.getMin());
               }

               // Get the commonYUnit for all datasets on the axis to be used when displaying the data
               if (!dataOnly) {
                  final Structure scaledYUnit = lookForBestUnit(dataConfig.getYUnit(), yBounds);
                  dataConfig.setBestYUnit(scaledYUnit);

                  if (scaledYUnit != null) {
                     if (lookForCommonUnit) {
                        final Pair<Structure, Boolean> ret = lookForCommonUnit(scaledYUnit, commonUnit);
                        commonUnit = ret.getFirst();
                        lookForCommonUnit = ret.getSecond();
                     }
                  }
                  else {
                     commonUnit = null;
                     lookForCommonUnit = false;
                  }
               }
            }
         }
         return commonUnit;
      }

      /**
       * Aligns the x values of all stacking datasets on the axis. At each position p it finds the
       * smallest x among series that still have a value there; if they disagree or some have
       * ended, that x is inserted with a null y wherever the series differs or has run out.
       * Example: A at 0 and 10, B at 0, 5 and 10 gives A at 0, 5 and 10 with a null at 5. Returns
       * the number of aligned positions.
       */
      protected int lineUpOneAxisStackingData(final YAxisConfig yAxisConfig) {
         boolean stillMore = true;
         int p = 0;
         // For stacking series, tease apart the x values so they match up.
         while (stillMore) {
            Number earliest = null;
            stillMore = false;
            boolean moreThanOne = false;

            for (final AxisDataConfig dataConfig : yAxisConfig.getData()) {
               if (!dataConfig.getDrawType().isStacking()) {
                  continue;
               }
               final List<Number> xvs = dataConfig.getXDataVals();

               // A series that has run out counts as disagreement so it gets padded, but does not
               // keep the loop going.
               if ((xvs != null) && (p >= xvs.size())) {
                  moreThanOne = true;
                  continue;
               }
               else {
                  stillMore = true;
               }
               final Number x = xvs.get(p);
               if (earliest == null) {
                  earliest = x;
               }
               else if (!x.equals(earliest)) {
                  moreThanOne = true;
                  if (x instanceof Long) {
                     earliest = Math.min(earliest.longValue(), ((Long) x).longValue());
                  }
                  else if (x instanceof Double) {
                     earliest = Math.min(earliest.doubleValue(), ((Double) x).doubleValue());
                  }
               }
            }

            if (moreThanOne && stillMore) {
               for (final AxisDataConfig dataConfig : yAxisConfig.getData()) {
                  if (!dataConfig.getDrawType().isStacking()) {
                     continue;
                  }
                  final List<Number> xv = dataConfig.getXDataVals();
                  if (p >= xv.size()) {
                     xv.add(p, earliest);
                     final List<Double> yv = dataConfig.getYDataVals();
                     yv.add(p, null);
                     continue;
                  }
                  final Number x = xv.get(p);
                  if (!x.equals(earliest)) {
                     final List<Double> yv = dataConfig.getYDataVals();
                     xv.add(p, earliest);
                     yv.add(p, null);
                  }
               }
            }

            p += 1;
         }

         // The final pass finds no series with values left, so p - 1 is the aligned length; 3 in
         // the example above.
         return p - 1;
      }

      /**
       * Produces, for each dataset, a y list of stackingSize values with gaps filled: valid values
       * are copied, a run of nulls or NaNs after a good value is linearly interpolated up to the
       * next good value, and runs with no good value before or after become nulls. Non-stacking
       * datasets get an empty list so indices still match dataset positions.
       */
      protected List<List<Double>> interpolateOneAxisStackingData(final YAxisConfig yAxisConfig, final int stackingSize) {
         final int numConfigs = yAxisConfig.getData().size();

         final List<Integer> lastGoodIndices = new ArrayList<Integer>();
         final List<List<Double>> finalYs = new ArrayList<List<Double>>(numConfigs);
         for (int index = 0; index < stackingSize; index++) {
            for (int ci = 0; ci < numConfigs; ci++) {
               List<Double> tmpY = null;
               if (index == 0) {
                  tmpY = new ArrayList<Double>(stackingSize);
                  finalYs.add(tmpY);
                  lastGoodIndices.add(null);
               }
               else {
                  tmpY = finalYs.get(ci);
               }
               final AxisDataConfig dataConfig = yAxisConfig.getData().get(ci);

               if (dataConfig.getDrawType().isStacking()) {
                  final List<Number> xData = dataConfig.getXDataVals();
                  final List<Double> yData = dataConfig.getYDataVals();
                  Double y = yData.get(index);
                  final Integer lastGoodIndex = lastGoodIndices.get(ci);

                  // A look-ahead may already have filled several positions, so only positions not
                  // yet filled are processed.
                  if (index >= tmpY.size()) {
                     if ((y != null) && !y.isNaN()) {
                        tmpY.add(y);
                        lastGoodIndices.set(ci, index);
                     }
                     else if (lastGoodIndex != null) {
                        // Look ahead for the next good value, noting whether a hole is crossed
                        int peekIndex = index;
                        boolean inHole = false;
                        while ((y == null) || y.isNaN()) {
                           if ((y != null) && y.isNaN()) {
                              inHole = true;
                           }
                           peekIndex += 1;
                           if (peekIndex >= stackingSize) {
                              break;
                           }
                           y = yData.get(peekIndex);
                        }
                        // peekX stays null when the look-ahead ran past the end; y is then null or
                        // NaN and the run is filled with nulls.
                        final Number peekX = (peekIndex < stackingSize) ? xData.get(peekIndex) : null;
                        final Number goodX = xData.get(lastGoodIndex);
                        final Double goodY = yData.get(lastGoodIndex);
                        for (int interpolateIndex = index; interpolateIndex < peekIndex; interpolateIndex++) {
                           if ((y == null) || y.isNaN()) {
                              tmpY.add(null);
                           }
                           else {
                              // Evaluates the line through the last good point and the next good
                              // point at each missing x. Example: last good (0, 2), next good (10,
                              // 12) and a gap at x 5 give slope 1 and 12 - 10 + 5 = 7.
                              final double slope = (y.doubleValue() - goodY.doubleValue()) / (peekX.doubleValue() - goodX.doubleValue());
                              final Number interX = xData.get(interpolateIndex);
                              final double interY = y.doubleValue() - (slope * peekX.doubleValue()) + (slope * interX.doubleValue());
                              tmpY.add(interY);
                              // The interpolated total is kept for stacking, but the raw value
                              // becomes NaN so addXYPoints marks the point as a hole.
                              if (inHole) {
                                 // If we are interpolating across a hole, force it to be marked.
                                 yData.set(interpolateIndex, Double.NaN);
                              }
                           }
                        }
                     }
                     else {
                        tmpY.add(null);
                     }
                  }
               }
            }
         }
         return finalYs;
      }

      /**
       * A configured upper bound replaces the maximum outright; otherwise the metric's
       * calibratedMax is merged, and only without one the unit's upper bound.
       */
      protected void calcDataObjectUpperBound(
            final AxisDataConfig dataConfig,
            final MinMax yDataObjectBounds, final Structure visibleDataObject,
            final boolean isMetric, final double dataUpper, final Pair<Double, Double> unitBounds) {
         if (!Double.isNaN(dataUpper)) {
            yDataObjectBounds.setMax(dataUpper);
         }
         else {
            Double calibratedMax = null;
            if (isMetric) {
               calibratedMax = (Double) visibleDataObject.get("calibratedMax");
            }
            if (calibratedMax != null) {
               yDataObjectBounds.mergeMax(calibratedMax);
            }
            else {
               final double unitUpper = unitBounds.getSecond();
               if (!Double.isNaN(unitUpper)) {
                  yDataObjectBounds.mergeMax(unitUpper);
               }
            }
         }
      }

      /**
       * Stacking uses only the configured value or the unit's upper bound.
       */
      protected void calcDataObjectUpperBoundForStacking(
            final AxisDataConfig dataConfig,
            final MinMax yDataObjectBounds, final Structure visibleDataObject,
            final boolean isMetric, final double dataUpper, final Pair<Double, Double> unitBounds) {
         if (!Double.isNaN(dataUpper)) {
            yDataObjectBounds.setMax(dataUpper);
         }
         else {
            final double unitUpper = unitBounds.getSecond();
            if (!Double.isNaN(unitUpper)) {
               yDataObjectBounds.mergeMax(unitUpper);
            }
         }
      }

      /**
       * A configured lower bound replaces the minimum; otherwise both the unit's lower bound and
       * the metric's calibratedMin are merged, the lower of the two winning.
       */
      protected void calcDataObjectLowerBound(
            final AxisDataConfig dataConfig,
            final MinMax yDataObjectBounds, final Structure visibleDataObject,
            final boolean isMetric, final double dataObjectLower, final Pair<Double, Double> unitBounds) {
         if (!Double.isNaN(dataObjectLower)) {
            yDataObjectBounds.setMin(dataObjectLower);
         }
         else {
            final double unitLower = unitBounds.getFirst();
            if (!Double.isNaN(unitLower)) {
               yDataObjectBounds.mergeMin(unitLower);
            }
            Double calibratedMin = null;
            if (isMetric) {
               calibratedMin = (Double) visibleDataObject.get("calibratedMin");
            }
            if (calibratedMin != null) {
               yDataObjectBounds.mergeMin(calibratedMin);
            }
         }
      }

      /**
       * Stacking uses only the configured value or the unit's lower bound.
       */
      protected void
            calcDataObjectLowerBoundForStacking(
                  final AxisDataConfig dataConfig,
                  final MinMax yDataObjectBounds, final Structure visibleDataObject,
                  final boolean isMetric, final double dataObjectLower, final Pair<Double, Double> unitBounds) {
         if (!Double.isNaN(dataObjectLower)) {
            yDataObjectBounds.setMin(dataObjectLower);
         }
         else {
            final double unitLower = unitBounds.getFirst();
            if (!Double.isNaN(unitLower)) {
               yDataObjectBounds.mergeMin(unitLower);
            }
         }
      }

      /**
       * Records the unit's type for the unit catalogue and asks UnitUtils for the unit scaled to
       * the bounds' maximum; a null unit or null bounds give null.
       */
      @Nullable
      protected Structure lookForBestUnit(
            @Nullable final Structure unit,
            @Nullable final MinMax bounds) {
         if ((unit != null) && (bounds != null)) {
            unitCatalogue.add(unit.getType());
            return UnitUtils.getScaledUnit(unit, bounds.getMax());
         }
         return null;
      }

      /**
       * Merges one dataset's scaled unit into the axis's common unit: the first unit becomes
       * common, a unit of the same type with a larger multiplier replaces it (multipliers 1000 and
       * 1,000,000 keep the latter), and a different type or a missing multiplier abandons the
       * search with null and false.
       */
      protected Pair<Structure, Boolean> lookForCommonUnit(
            @NotNull Structure scaledUnit,
            @Nullable Structure commonUnit) {
         boolean lookForCommonUnit = true;
         if (commonUnit == null) {
            commonUnit = scaledUnit;
         }
         else if (commonUnit.getType().equals(scaledUnit.getType())) {
            final Double scaledMult = (Double) scaledUnit.get("multiplier");
            final Double commonMult = (Double) commonUnit.get("multiplier");
            if ((scaledMult != null) && (commonMult != null)) {
               if (scaledMult > commonMult) {
                  commonUnit = scaledUnit;
               }
            }
            else {
               commonUnit = null;
               lookForCommonUnit = false;
            }
         }
         else {
            commonUnit = null;
            lookForCommonUnit = false;
         }
         return new Pair<Structure, Boolean>(commonUnit, lookForCommonUnit);
      }

      /**
       * Converts each dataset of one axis into the client form: the target y unit is the axis's
       * common unit or else the dataset's best unit, and points and bounds are scaled only when
       * the target differs from the dataset's own unit. Bounds are rescaled in place and merged
       * into the axis totals; on full builds color, outline and hole color are added.
       */
      protected void scaleAndSetOneAxisData(
            @NotNull final YAxisConfig yAxisConfig,
            @NotNull final Map<String, java.lang.Object> axisData,
            @NotNull final MinMax xAxisBounds, @NotNull final MinMax yAxisBounds,
            @Nullable final Structure commonYUnit, final boolean dataOnly) {
         final List<java.lang.Object> axisDatasets = new ArrayList<java.lang.Object>();
         for (final AxisDataConfig dataConfig : yAxisConfig.getData()) {
            final Structure baseYUnit = dataConfig.getYUnit();
            Structure scaleYUnit = commonYUnit;
            if (scaleYUnit == null) {
               scaleYUnit = dataConfig.getBestYUnit();
            }
            final boolean yScaling = (baseYUnit != null && scaleYUnit != null && !baseYUnit.equals(scaleYUnit));

            final Structure baseXUnit = dataConfig.getXUnit();
            final boolean xScaling = (baseXUnit != null && commonXUnit != null && !baseXUnit.equals(commonXUnit));

            final List<Map<String, java.lang.Object>> points = new ArrayList<Map<String, java.lang.Object>>();
            addXYPoints(points, dataConfig, yScaling ? scaleYUnit : null, xScaling ? commonXUnit : null);

            final Map<String, java.lang.Object> setData = new HashMap<String, java.lang.Object>();
            if (scaleYUnit != null) {
               setData.put("unit", scaleYUnit.get("name"));
               setData.put("unitGroup", scaleYUnit.getType().getName());
            }
            final MinMax xBounds = dataConfig.getXDataBounds();
            // xBounds and xDataBounds below are the same object, so the minX and maxX sent are
            // already in the common x unit.
            if (xScaling && xBounds != null) {
               xBounds.setMin(UnitUtils.scaleValue(xBounds.getMin(), baseXUnit, commonXUnit));
               xBounds.setMax(UnitUtils.scaleValue(xBounds.getMax(), baseXUnit, commonXUnit));
            }

            final MinMax yBounds = dataConfig.getYBounds();
            if (yScaling && (yBounds != null)) {
               yBounds.setMin(UnitUtils.scaleValue(yBounds.getMin(), baseYUnit, scaleYUnit));
               yBounds.setMax(UnitUtils.scaleValue(yBounds.getMax(), baseYUnit, scaleYUnit));
            }
            setData.put("points", points);
            final MinMax xDataBounds = dataConfig.getXDataBounds();
            if (xDataBounds != null) {
               setData.put("minX", xDataBounds.getMin());
               setData.put("maxX", xDataBounds.getMax());
               // The x range collected here supplies minX and maxX in generateData when the x axis
               // definition gives no bounds.
               xAxisBounds.mergeMax(xDataBounds.getMax());
               xAxisBounds.mergeMin(xDataBounds.getMin());
            }
            if (yBounds != null) {
               setData.put("minY", yBounds.getMin());
               setData.put("maxY", yBounds.getMax());

               yAxisBounds.mergeMin(yBounds.getMin());
               yAxisBounds.mergeMax(yBounds.getMax());
            }
            if (!dataOnly) {
               setData.put("time", true);
               setData.put("drawStyle", dataConfig.getDrawType().name());

               final Structure style = dataConfig.getStyle();
               Color color = null, holeColor = null, outlineColor = null;

               if (style != null) {
                  color = (Color) style.get("color");
                  outlineColor = (Color) style.get("outlineColor");
                  // holeStyle is read only when the style's type declares that property.
                  if (style.getType().getProperty("holeStyle") != null) {
                     final Structure holeStyle = (Structure) style.get("holeStyle");
                     if (holeStyle != null) {
                        holeColor = (Color) holeStyle.get("color");
                     }
                  }
               }
               if (color == null) {
                  color = Color.black;
               }

               setData.put("color", ColorUtils.toRGBColorString(color));
               if (outlineColor != null) {
                  setData.put("outlineColor", ColorUtils.toRGBColorString(outlineColor));
               }

               if (holeColor == null) {
                  // Without a configured hole color, holes are drawn in the line color with alpha
                  // 25.
                  holeColor = ColorUtils.applyAlphaToColor(color, 25);
               }
               setData.put("holeColor", ColorUtils.toRGBColorString(holeColor));
            }
            axisDatasets.add(setData);
         }
         axisData.put("datasets", axisDatasets);
      }

      /**
       * Converts a dataset's points into parallel x and y lists. Date datasets take x from the
       * xValue closure or an observation's endTime as an offset from baseMs; numeric datasets take
       * x only from the closure. Points without an x value, and datasets that are neither, are
       * skipped. Holes come from the hasHole closure or, for dates only, from gaps between
       * observations, and are inserted as a midpoint x with a NaN y.
       */
      protected Pair<List<Number>, List<Double>> getXYPoints(
            @NotNull final AxisDataConfig dataConfig, @NotNull final List<Structure> dataPoints,
            @NotNull final TimeRange visibleTimeRange,
            @Nullable final MinMax xDataBounds, @Nullable final MinMax yDataBounds) {
         final long visibleStartMs = visibleTimeRange.getStart().getTime();
         final long visibleEndMs = visibleTimeRange.getEnd().getTime();
         final ArrayList<Number> xTimeVals = new ArrayList<Number>(dataPoints.size());
         final ArrayList<Double> yVals = new ArrayList<Double>(dataPoints.size());
         Structure prevDataPoint = null;
         Number prevXVal = Long.MAX_VALUE;
         final boolean useDefaultXEvaluation = (dataConfig.getXValueExpression() == null);
         final boolean useDefaultYEvaluation = (dataConfig.getYValueExpression() == null);
         final boolean useDefaultHoleDetection = (dataConfig.getHasHoleExpression() == null);
         final boolean shouldDetectHole = isDataInferHole(dataConfig.getDataProperty());
         final long holeDetectionGap = getDataInferHoleGap(dataConfig.getDataProperty());

         for (final Structure dp : dataPoints) {
            if (dp == null) {
               continue;
            }
            final boolean isObservationValue = OBSERVATION_VALUE.isAssignableFrom(dp.getType());
            final boolean isMetricValue = METRIC_VALUE.isAssignableFrom(dp.getType());
            // The previous point passed to closures is the previous kept point, because skipped
            // points never update prevDataPoint.
            final Object[] dpArgs = dataConfig.createDataPointArguments(dataConfig.getDataTimeRangeDataObject(), dp, prevDataPoint);
            // Without a y closure only MetricValue points have a default y; all others keep NaN
            // and are sent as holes.
            double sliceValue = Double.NaN;
            if (!useDefaultYEvaluation) {
               sliceValue = dataConfig.evaluateYValue(dpArgs);
            }
            else if (isMetricValue) {
               final Number sliceValueObj = (Number) dp.get("average");
               if (sliceValueObj != null) {
                  sliceValue = sliceValueObj.doubleValue();
               }
            }
            final double yval = sliceValue;
            if (dataConfig.isXValueDate()) {
               Date sliceTime = null;
               if (!useDefaultXEvaluation) {
                  sliceTime = (Date) dataConfig.evaluateXValue(dpArgs);
               }
               else if (isObservationValue) {
                  sliceTime = (Date) dp.get("endTime");
               }

               if (sliceTime == null) {
                  continue;
               }
               final long xval = sliceTime.getTime() - baseMs;

               boolean hasInterveningHole = false;
               if (prevDataPoint != null) {
                  if (!useDefaultHoleDetection) {
                     hasInterveningHole = dataConfig.evaluateHasHole(dpArgs);
                  }
                  else if (shouldDetectHole && isObservationValue) {
                     final Date endPrevSlice = (Date) prevDataPoint.get("endTime");
                     final Date startThisSlice = (Date) dp.get("startTime");
                     if ((endPrevSlice != null) && (startThisSlice != null)) {
                        // Example with the default gap of 60,000 ms: the previous point at x
                        // 60,000 ending at 1:00 and this one starting at 3:00 with x 240,000 are
                        // 120,000 ms apart, so a hole point (150,000, NaN) is inserted between
                        // them.
                        hasInterveningHole = (startThisSlice.getTime() - endPrevSlice.getTime()) > holeDetectionGap;
                     }
                  }
                  if (hasInterveningHole) {
                     xTimeVals.add((prevXVal.longValue() + xval) / 2L);
                     yVals.add(Double.NaN);
                  }
               }

               // Only points inside the visible range widen the y bounds, so the off-screen
               // padding loaded for panning does not stretch the axis; x bounds cover every point.
               if ((xval + baseMs >= visibleStartMs) && (xval + baseMs <= visibleEndMs)) {
                  // Manage y value
                  if (yDataBounds != null && !Double.isNaN(yval)) {
                     yDataBounds.mergeMin(yval);
                     yDataBounds.mergeMax(yval);
                  }
               }

               // Manage x value
               if (xDataBounds != null) {
                  xDataBounds.mergeMin(xval);
                  xDataBounds.mergeMax(xval);
               }

               xTimeVals.add(xval);
               prevXVal = xval;
            }
            else if (dataConfig.isXValueNumeric()) {
               Number sliceXNumber = null;
               if (!useDefaultXEvaluation) {
                  sliceXNumber = (Number) dataConfig.evaluateXValue(dpArgs);
               }

               if (sliceXNumber == null) {
                  continue;
               }
               final double xval = sliceXNumber.doubleValue();

               boolean hasInterveningHole = false;
               if (prevDataPoint != null) {
                  if (!useDefaultHoleDetection) {
                     hasInterveningHole = dataConfig.evaluateHasHole(dpArgs);
                  }

                  if (hasInterveningHole) {
                     xTimeVals.add((prevXVal.doubleValue() + xval) / 2L);
                     yVals.add(Double.NaN);
                  }
               }

               // Numeric datasets have no visible-range filter, so every point widens the y
               // bounds.
               if (yDataBounds != null && !Double.isNaN(yval)) {
                  yDataBounds.mergeMin(yval);
                  yDataBounds.mergeMax(yval);
               }

               // Manage x value
               if (xDataBounds != null) {
                  xDataBounds.mergeMin(xval);
                  xDataBounds.mergeMax(xval);
               }

               xTimeVals.add(xval);
               prevXVal = xval;
            }
            else {
               continue;
            }

            // The y value is added after its x so both lists stay the same length; hole markers
            // added above keep the pairs aligned.
            yVals.add(yval);

            prevDataPoint = dp;
         }
         return new Pair<List<Number>, List<Double>>(xTimeVals, yVals);
      }

      /**
       * Emits one map per point with x and y converted to the target units when given; null or NaN
       * y values are sent as null. Stacking points whose raw value was inserted during line-up are
       * flagged interpolated and those crossing a hole are flagged hole; for other datasets any
       * missing y is a hole.
       */
      protected void addXYPoints(
            @NotNull final List<Map<String, java.lang.Object>> points,
            @NotNull final AxisDataConfig dataConfig,
            @Nullable final Structure scaleYUnit,
            @Nullable final Structure scaleXUnit) {
         final Structure baseYUnit = dataConfig.getYUnit();
         final Structure baseXUnit = dataConfig.getXUnit();
         final Number[] xVals = dataConfig.getXValsArray();
         final Double[] yVals = dataConfig.getYValsArray();
         // A dataset skipped for lack of points has no lists and contributes no points.
         if ((xVals == null) || (yVals == null)) {
            return;
         }
         final Double[] yDataVals = dataConfig.getYDataValsArray();
         for (int i = 0; i < xVals.length; i++) {
            final Map<String, java.lang.Object> pointData = new HashMap<String, java.lang.Object>();
            if ((baseXUnit != null) && (scaleXUnit != null)) {
               pointData.put("x", UnitUtils.scaleValue(xVals[i].doubleValue(), baseXUnit, scaleXUnit));
            }
            else {
               pointData.put("x", xVals[i]);
            }

            if (yVals[i] != null && !yVals[i].isNaN()) {
               if ((baseYUnit != null) && (scaleYUnit != null)) {
                  pointData.put("y", UnitUtils.scaleValue(yVals[i].doubleValue(), baseYUnit, scaleYUnit));
               }
               else {
                  pointData.put("y", yVals[i]);
               }
            }
            else {
               pointData.put("y", null);
            }

            // Stacking points carry their interpolated total in y, so the raw value decides
            // between the interpolated and hole flags.
            if (dataConfig.getDrawType().isStacking()) {
               if (yDataVals[i] == null) {
                  pointData.put("interpolated", true);
               }
               else if (yDataVals[i].isNaN()) {
                  pointData.put("hole", true);
               }
            }
            else if (yVals[i] == null || yVals[i].isNaN()) {
               pointData.put("hole", true);
            }

            points.add(pointData);
         }
      }

      /**
       * Reads optional upperBound and lowerBound structures from the unit, each with a numeric
       * "value", and returns them as (lower, upper) with NaN for anything missing.
       */
      @NotNull
      protected Pair<Double, Double> getUnitBounds(@Nullable final Structure unit) {
         Double unitUpper = Double.NaN;
         Double unitLower = Double.NaN;
         if (unit != null) {
            // Get the bounds from the unit definition.
            final Structure datasetUnitUpperBoundDObj = (Structure) unit.get("upperBound");
            if (datasetUnitUpperBoundDObj != null) {
               final Number datasetUnitUpperBound = (Number) datasetUnitUpperBoundDObj.get("value");
               if (datasetUnitUpperBound != null) {
                  unitUpper = datasetUnitUpperBound.doubleValue();
               }
            }
            final Structure datasetUnitLowerBoundDObj = (Structure) unit.get("lowerBound");
            if (datasetUnitLowerBoundDObj != null) {
               final Number datasetUnitLowerBound = (Number) datasetUnitLowerBoundDObj.get("value");
               if (datasetUnitLowerBound != null) {
                  unitLower = datasetUnitLowerBound.doubleValue();
               }
            }
         }
         return new Pair<Double, Double>(unitLower, unitUpper);
      }
   }
}

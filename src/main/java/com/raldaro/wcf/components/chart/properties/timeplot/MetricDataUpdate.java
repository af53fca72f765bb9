/*
 * Builds a time chart's data views from a metric data object. update reads each metric binding of
 * the object into one MetricsData and collates it into an AllMetricsData: styles from palette
 * entries, distinct units, parents and metrics, the grouping, one data view per MetricsData, and
 * unit conversions for bounds and markers. updateFromMetrics then builds a DataGroupingDSData for
 * each data view, has a DataPointCreator (a TimeBarPointCreator for bar charts) turn it into
 * points, and records series metadata, markers, envelopes and thresholds on the chart. The fields
 * boundsMap, dsMap and showDataAtStartEndTimes carry state between these steps, so the steps must
 * run in the order update calls them.
 */
package com.raldaro.wcf.components.chart.properties.timeplot;

import com.raldaro.wcf.components.chart.metadata.ChartMetaData;
import com.raldaro.wcf.components.chart.metadata.DataIndexMetaData;
import com.raldaro.wcf.components.chart.properties.BaseUpdateHandler;
import com.raldaro.wcf.components.chart.properties.BoundsMethod;
import com.raldaro.wcf.components.chart.properties.DataStyle;
import com.raldaro.wcf.components.chart.properties.EarliestDateHandler;
import com.raldaro.wcf.components.chart.properties.TimeBarChart;
import com.raldaro.wcf.components.chart.properties.TimeChart;
import com.raldaro.wcf.components.chart.properties.UnitMarker;
import com.raldaro.wcf.components.chart.properties.UpdateUtils;
import com.raldaro.wcf.components.chart.util.DataBounds;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.component.theme.ThemeObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigType;
import com.raldaro.wcf.core.module.renderer.UnitRenderer;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.jclass.chart.ChartDataView;
import com.raldaro.wcf.jclass.chart.JCAxis;
import com.raldaro.wcf.jclass.chart.JCAxisTitle;
import com.raldaro.wcf.jclass.chart.JCDataIndex;
import com.raldaro.wcf.jclass.chart.JCEnvelope;
import com.raldaro.wcf.jclass.chart.JCMarker;
import com.raldaro.wcf.jclass.chart.JCThreshold;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Update handler of a time chart's metric data (the "metricData" of a time plot or time bar): it
 * reads the metric bindings of the data object, collates them into an AllMetricsData, and fills one
 * data view of the chart per MetricsData, with its series, metadata, markers and envelopes.
 * SimpleMetricDataUpdate and CombinedMetricDataUpdate change how the metrics are gathered.
 */
public class MetricDataUpdate extends BaseUpdateHandler implements EarliestDateHandler
{
    /**
     * Property names looked up on the data object's type; each is read only when the type declares
     * it.
     */
    public static final String GROUPING_PROPERTY_NAME = "grouping";
    public static final String SHOW_DATA_AT_START_END_TIMES_PROPERTY_NAME = "showDataAtStartEndTimes";
    public static final String METRIC_BINDINGS_PROPERTY_NAME = "metricBindings";

    /** The bounds of each data view, by its index. */
    protected Map<Integer, DataBounds> boundsMap = new HashMap<Integer, DataBounds>();
    /** The data set each data view was built from, by its index. */
    protected Map<Integer, DatasetData> dsMap = new HashMap<Integer, DatasetData>();
    protected boolean showLegendGroupHeadings;
    /**
     * Kept from the previous update when the data object's type has no such property; copied into
     * each DatasetData.
     */
    protected boolean showDataAtStartEndTimes;
    /**
     * Handed to each MetricDataBindingsUpdate before it reads its binding, so it must be set
     * before update runs.
     */
    protected boolean useRegisteredStyles;

    /** The metric bindings of one metric data object, and what the chart draws of them. */
    public static class MetricsData
    {
        /**
         * Copied from the chart in update and passed to each binding before the binding reads its
         * data.
         */
        public TimeRange timeRange;
        /**
         * Taken from the first binding that returns a non-null label; legendLabels is taken in the
         * same step.
         */
        public String label;
        /**
         * Indexed flat over the metrics of all bindings in binding order, as
         * DatasetData.constructSeriesLabel counts them.
         */
        public List<String> legendLabels;
        /** The metric bindings read, one a binding of the data object. */
        public List<MetricDataBindingsUpdate> bindings = new ArrayList<MetricDataBindingsUpdate>();
        public YAxisProperties yAxisProperties;
        /** For each binding, its metrics; the lists below hold one entry per binding. */
        public List<List<DataObject>> metrics = new ArrayList<List<DataObject>>();
        /**
         * The parents of all bindings, appended flat and possibly repeated;
         * collateUniqueMetricParents removes duplicates.
         */
        public List<DataObject> metricParents = new ArrayList<DataObject>();
        /**
         * The unit each binding reports; metricUnits starts with the same values and only
         * metricUnits is changed by convertUnits.
         */
        public List<DataObject> originalMetricUnits = new ArrayList<DataObject>();
        public List<DataObject> metricUnits = new ArrayList<DataObject>();
        public List<String> metricProperties = new ArrayList<String>();
        public List<Property> metricContainmentProperties = new ArrayList<Property>();
        /**
         * Gets an entry only from bindings that have renderers, and only the first of them, so its
         * indexes line up with the other lists only when every binding has one.
         */
        public List<DataRenderer> metricRenderers = new ArrayList<DataRenderer>();
        /**
         * For each binding, the bounds found over its metrics; convertUnits rescales them in place
         * into the converted unit.
         */
        public List<List<DataBounds>> metricBounds = new ArrayList<List<DataBounds>>();
        /**
         * For each binding, the span of its y marker values, or null when it has no markers.
         */
        public List<DataBounds> markerBounds = new ArrayList<DataBounds>();
        public List<List<DataStyle>> metricStyles = new ArrayList<List<DataStyle>>();
        public List<List<DataStyle>> metricHoleStyles = new ArrayList<List<DataStyle>>();
        /**
         * Used by determineStyles to fill in styles left null.
         */
        public List<List<ThemeObject>> metricPaletteEntries = new ArrayList<List<ThemeObject>>();
        public List<List<JCMarker>> metricYMarkers = new ArrayList<List<JCMarker>>();
        /**
         * Marker values captured when the binding is read, before cleanupUnitRelatedData may
         * rescale the markers themselves.
         */
        public List<Double[]> metricYMarkerValues = new ArrayList<Double[]>();
        /**
         * A fresh ThresholdInfo for a binding that shows thresholds, otherwise null.
         */
        public List<ThresholdInfo> thresholds = new ArrayList<ThresholdInfo>();
        /** For each binding, for each of its metrics, the envelopes around it. */
        public List<List<List<EnvelopeInfo>>> envelopes = new ArrayList<List<List<EnvelopeInfo>>>();
        /**
         * Rebuilt by createUniqueUnitGroupNames from originalMetricUnits, with nulls and
         * duplicates left out.
         */
        public List<DataObject> uniqueUnitGroupNames = new ArrayList<DataObject>();
    }

    /** All metric data of a chart, collated, with the data views it fills. */
    public static class AllMetricsData
    {
        public String chartType;
        public String grouping;
        /**
         * The caller's list itself, assigned as it is in collateMetrics.
         */
        public List<MetricsData> metricData = new ArrayList<MetricsData>();
        /**
         * These three lists hold each distinct non-null value once, compared with equals, in order
         * of first appearance.
         */
        public List<DataObject> uniqueUnitGroupNames = new ArrayList<DataObject>();
        public List<DataObject> uniqueMetricParents = new ArrayList<DataObject>();
        public List<DataObject> uniqueMetrics = new ArrayList<DataObject>();
        /**
         * One view per entry of metricData at the same index; populateDataView replaces each entry
         * with the chart's own view once its points exist.
         */
        public List<ChartDataView> dataViews = new ArrayList<ChartDataView>();
        /** The spans of the time range without data, each {start, end}; null when not shown. */
        public List<Date[]> noDataZones;
    }

    /**
     * Always returns null; its work is done on the chart passed as rootTarget.
     */
    @Override
    public Object update(ComponentContext componentContext,
                         Object rootTarget,
                         Object target,
                         ConfigType dataType,
                         ConfigProperty dataProperty,
                         ConfigDataObject dataObject,
                         ConfigDataObject parentDataObject)
    {
        // Without a data object, or when the root is not a TimeChart, nothing on the chart is
        // changed.
        if (dataObject == null || !(rootTarget instanceof TimeChart)) {
            return null;
        }
        TimeChart chart = (TimeChart) rootTarget;
        // Reset so bounds from an earlier update do not linger; dsMap is reset later, in
        // prepareForUpdateFromMetrics.
        boundsMap = new HashMap<Integer, DataBounds>();
        determineDataAtShowStartEndTimes(dataObject, chart);

        // This path builds exactly one MetricsData and so fills one data view.
        MetricsData data = new MetricsData();
        data.timeRange = chart.getTimeRange();
        // Must run before fillInMetrics, which walks the data.bindings list filled here.
        fillInMetricParents(componentContext, chart, dataType, dataObject, parentDataObject, data);
        fillInMetrics(componentContext, chart, dataType, dataObject, parentDataObject, data);

        // "default" lets collateMetrics derive the grouping; with one MetricsData that comes from
        // determineGroupingForMetricParents.
        String grouping = "default";
        if (dataObject.getType().hasProperty(GROUPING_PROPERTY_NAME) && dataObject.isSet(GROUPING_PROPERTY_NAME)) {
            grouping = getEnum(dataObject, GROUPING_PROPERTY_NAME);
        }
        AllMetricsData allMetrics = collateMetrics(componentContext, chart, Collections.singletonList(data), grouping);
        // Set up before the points are created so the data points can work on the zones; they are
        // drawn only after the points exist.
        setupNoDataZones(allMetrics, chart);
        updateFromMetrics(componentContext, chart, dataObject, parentDataObject, allMetrics, allMetrics.grouping);
        chart.updateChartStyle(componentContext);
        // Drawn last, once the data views and their x axes are in place.
        addNoDataThreshold(chart, allMetrics.noDataZones);
        return null;
    }

    public void setUseRegisteredStyles(boolean useRegisteredStyles)
    {
        this.useRegisteredStyles = useRegisteredStyles;
    }

    /**
     * Returns true in this class, so grouping by parents is chosen as "metric" and a time plot may
     * show parents in its labels.
     */
    protected boolean isMultiParent()
    {
        return true;
    }

    protected String determineGroupingForMetricParents(MetricsData thisData)
    {
        return isMultiParent() ? "metric" : "parent";
    }

    /** Reads whether each series is drawn on to the ends of the time range. */
    protected void determineDataAtShowStartEndTimes(ConfigDataObject dataObject, TimeChart chart)
    {
        // The field is left unchanged when the type lacks the property.
        if (dataObject.getType().hasProperty(SHOW_DATA_AT_START_END_TIMES_PROPERTY_NAME)) {
            showDataAtStartEndTimes = dataObject.getBoolean(SHOW_DATA_AT_START_END_TIMES_PROPERTY_NAME);
        }
    }

    /**
     * The binding objects of a metric data object: the items of its "metricBindings", or, where its
     * type has none, the object itself.
     */
    public static List<ConfigDataObject> getBindingObjects(ConfigDataObject dataObject)
    {
        // A type without the property is treated as a single binding; an unset list gives no
        // bindings at all, so nothing is read.
        if (!dataObject.getType().hasProperty(METRIC_BINDINGS_PROPERTY_NAME)) {
            return Collections.singletonList(dataObject);
        }
        List<ConfigDataObject> bindingObjects = dataObject.getList(METRIC_BINDINGS_PROPERTY_NAME);
        return bindingObjects == null ? Collections.<ConfigDataObject>emptyList() : bindingObjects;
    }

    /** Reads the metric bindings of the data object (metrics, styles, labels, markers, ...) and their parents. */
    protected void fillInMetricParents(ComponentContext componentContext,
                                       TimeChart rootTarget,
                                       ConfigType dataType,
                                       ConfigDataObject dataObject,
                                       ConfigDataObject parentDataObject,
                                       MetricsData data)
    {
        // Each binding object gets its own MetricDataBindingsUpdate, with the data object passed
        // as its parent.
        for (ConfigDataObject bindingObject : getBindingObjects(dataObject)) {
            MetricDataBindingsUpdate bindings = new MetricDataBindingsUpdate();
            bindings.setUseRegisteredStyles(useRegisteredStyles);
            bindings.setTimeRange(data.timeRange);
            bindings.update(componentContext, rootTarget, rootTarget, bindingObject.getType(), null, bindingObject, dataObject);
            data.bindings.add(bindings);
            // Only the first non-null label is kept; later bindings do not override it.
            if (data.label == null) {
                data.label = bindings.getMetricLabel(componentContext, rootTarget);
                data.legendLabels = bindings.getLegendLabels(componentContext, rootTarget);
            }
            // Parents are appended per binding without removing duplicates.
            if (bindings.getMetricParents() != null) {
                data.metricParents.addAll(bindings.getMetricParents());
            }
        }
    }

    /** Turns each binding read by fillInMetricParents into one binding entry of data. */
    protected void fillInMetrics(ComponentContext componentContext,
                                 TimeChart rootTarget,
                                 ConfigType dataType,
                                 ConfigDataObject dataObject,
                                 ConfigDataObject parentDataObject,
                                 MetricsData data)
    {
        for (MetricDataBindingsUpdate bindings : data.bindings) {
            fillInMetrics(componentContext, rootTarget, bindings, data);
        }
    }

    /**
     * Adds one entry to each per-binding list of data, so index j of those lists counts only
     * bindings that returned metric objects.
     */
    private void fillInMetrics(ComponentContext componentContext, TimeChart rootTarget, MetricDataBindingsUpdate bindings, MetricsData data)
    {
        List<DataObject> metrics = bindings.getMetricObjects();
        // A binding without metric objects adds nothing here, although it stays in data.bindings.
        if (metrics == null) {
            return;
        }
        DataObject unit = bindings.getMetricUnit();
        data.metrics.add(metrics);
        data.originalMetricUnits.add(unit);
        // Starts out equal to the original unit; convertUnits may replace it with the unit of the
        // axis.
        data.metricUnits.add(unit);
        data.metricProperties.add(bindings.getMetricPropertyName());
        data.metricContainmentProperties.add(bindings.getMetricContainment());
        if (bindings.getMetricRenderers() != null && !bindings.getMetricRenderers().isEmpty()) {
            data.metricRenderers.add(bindings.getMetricRenderers().get(0));
        }

        List<DataStyle> styles = new ArrayList<DataStyle>();
        List<DataStyle> holeStyles = new ArrayList<DataStyle>();
        List<ThemeObject> paletteEntries = new ArrayList<ThemeObject>();
        // Pads the styles and palette entries to the number of metrics; for example 3 metrics with
        // 2 configured styles give [s0, s1, null], and every hole style starts as null.
        for (int k = 0; k < metrics.size(); k++) {
            styles.add(bindings.getMetricStyles() != null && k < bindings.getMetricStyles().size() ? bindings.getMetricStyles().get(k) : null);
            holeStyles.add(null);
            paletteEntries.add(bindings.getMetricPaletteEntries() != null && k < bindings.getMetricPaletteEntries().size() ? bindings.getMetricPaletteEntries().get(k) : null);
        }
        data.metricStyles.add(styles);
        data.metricHoleStyles.add(holeStyles);
        data.metricPaletteEntries.add(paletteEntries);

        // Metrics that are null or hidden on the chart are left out of the visible list; bounds
        // get both the full and the visible list.
        List<DataObject> visible = new ArrayList<DataObject>();
        for (DataObject metric : metrics) {
            if (metric != null && !rootTarget.isMetricHidden(metric)) {
                visible.add(metric);
            }
        }
        // An unset bound method falls back to automatic.
        BoundsMethod upper = bindings.getUpperBoundMethod() != null ? bindings.getUpperBoundMethod() : BoundsMethod.automatic;
        BoundsMethod lower = bindings.getLowerBoundMethod() != null ? bindings.getLowerBoundMethod() : BoundsMethod.automatic;
        data.metricBounds.add(DataBounds.findMetricsBounds(componentContext, metrics, visible, null, null, unit, Double.MAX_VALUE,
            rootTarget.getSpecificTimeRange(), upper, lower, rootTarget.isIgnoreZeroSamples()).getFirst());

        List<JCMarker> markers = bindings.getYMarkers();
        data.metricYMarkers.add(markers);
        DataBounds markerBounds = null;
        Double[] markerValues = null;
        // For marker values 5, 2 and 9 the first value makes bounds 5..5, then the lower bound
        // drops to 2 and the upper rises to 9, giving 2..9 in the binding's unit.
        if (markers != null) {
            markerValues = new Double[markers.size()];
            for (int m = 0; m < markers.size(); m++) {
                markerValues[m] = markers.get(m).getValue();
                markerBounds = markerBounds == null ? new DataBounds(markerValues[m], markerValues[m], unit) : markerBounds;
                markerBounds.setUpper(Math.max(markerBounds.getUpper(), markerValues[m]));
                markerBounds.setLower(Math.min(markerBounds.getLower(), markerValues[m]));
            }
        }
        data.metricYMarkerValues.add(markerValues);
        data.markerBounds.add(markerBounds);
        // One entry per binding, so the list stays aligned with the others.
        data.thresholds.add(bindings.getShowThresholds() ? new ThresholdInfo() : null);

        // Each metric gets its own new EnvelopeInfo objects copied from the configured ones; for
        // example 2 metrics and 3 configured envelopes give 2 lists of 3, and the entry is null
        // when the binding has none.
        List<List<EnvelopeInfo>> envelopes = null;
        if (bindings.getEnvelopes() != null) {
            envelopes = new ArrayList<List<EnvelopeInfo>>();
            for (int k = 0; k < metrics.size(); k++) {
                List<EnvelopeInfo> forMetric = new ArrayList<EnvelopeInfo>();
                for (EnvelopeInfo configured : bindings.getEnvelopes()) {
                    EnvelopeInfo envelope = new EnvelopeInfo();
                    envelope.setRange(configured.getRange());
                    envelope.setMultiplier(configured.getMultiplier());
                    envelope.setLabelConfig(configured.getLabelConfig());
                    envelope.setConfig(configured.getConfig());
                    forMetric.add(envelope);
                }
                envelopes.add(forMetric);
            }
        }
        data.envelopes.add(envelopes);
        // When several bindings give y axis properties, the last one read is kept.
        if (bindings.getYAxisProperties() != null) {
            data.yAxisProperties = bindings.getYAxisProperties().getProperties();
        }
    }

    /** The earliest date of the metrics the data object binds, or null. */
    @Override
    public Date getEarliestDate(ComponentContext componentContext, Object rootTarget, ConfigDataObject data)
    {
        // Reads only the metrics of each binding and keeps the earliest date among non-null
        // metrics; the result is null when no metric has a date.
        Date earliest = null;
        for (ConfigDataObject bindingObject : getBindingObjects(data)) {
            MetricDataBindingsUpdate bindings = new MetricDataBindingsUpdate();
            bindings.updateMetrics(componentContext, rootTarget, bindingObject);
            if (bindings.getMetricObjects() != null) {
                for (DataObject metric : bindings.getMetricObjects()) {
                    Date date = metric == null ? null : metric.getEarliestDate();
                    if (date != null && (earliest == null || date.before(earliest))) {
                        earliest = date;
                    }
                }
            }
        }
        return earliest;
    }

    /**
     * Each step here depends on the one before it: unique parents before determineMultiParent,
     * data views before scaleAxisUnits reads their y axes, the conversion map before convertUnits,
     * and converted units before the markers are cleaned up.
     */
    protected AllMetricsData collateMetrics(ComponentContext componentContext,
                                            TimeChart rootChart,
                                            List<MetricsData> dataList,
                                            String groupingParam)
    {
        AllMetricsData allMetrics = new AllMetricsData();
        allMetrics.chartType = rootChart.getEffectiveChartType();
        allMetrics.metricData = dataList;
        determineStyles(rootChart, dataList);
        // The map read here is the one that scaleAxisUnits fills and convertUnits reads.
        Map<DataObject, DataObject> unitConversionMap = rootChart.getMetaData().getUnitConversionMap();
        createUniqueUnitGroupNames(componentContext, dataList);
        collateUniqueUnitGroupNames(allMetrics);
        collateUniqueMetricParents(allMetrics);
        determineMultiParent(rootChart, allMetrics);
        collateUniqueMetrics(allMetrics);
        // A null or "default" grouping is derived from the collated data; any other value is used
        // as given.
        allMetrics.grouping = groupingParam == null || "default".equals(groupingParam) ? determineGrouping(allMetrics) : groupingParam;
        prepareForUpdateFromMetrics(rootChart, allMetrics, allMetrics.grouping, componentContext);
        scaleAxisUnits(allMetrics, rootChart, unitConversionMap, componentContext, allMetrics.grouping);
        convertUnits(componentContext, allMetrics.metricData, dsMap.values(), unitConversionMap);
        cleanupUnitRelatedData(componentContext, rootChart, allMetrics.metricData);
        return allMetrics;
    }

    /** Styles left unset take the colors of the metrics' palette entries. */
    protected void determineStyles(TimeChart rootChart, List<MetricsData> dataList)
    {
        // Styles, hole styles and palette entries are added together per binding in fillInMetrics,
        // so index j is valid in all three.
        for (MetricsData data : dataList) {
            for (int j = 0; j < data.metricStyles.size(); j++) {
                UpdateUtils.updateStylesFromPaletteEntry(data.metricPaletteEntries.get(j), data.metricStyles.get(j), data.metricHoleStyles.get(j), true, rootChart);
            }
        }
    }

    /** The distinct units of each metric data's bindings. */
    protected void createUniqueUnitGroupNames(ComponentContext componentContext, List<MetricsData> dataList)
    {
        for (MetricsData data : dataList) {
            // Replaced on each call so that collating again does not pile up duplicates.
            data.uniqueUnitGroupNames = new ArrayList<DataObject>();
            addUnique(data.uniqueUnitGroupNames, data.originalMetricUnits);
        }
    }

    protected void collateUniqueUnitGroupNames(AllMetricsData allMetrics)
    {
        for (MetricsData data : allMetrics.metricData) {
            addUnique(allMetrics.uniqueUnitGroupNames, data.uniqueUnitGroupNames);
        }
    }

    protected void collateUniqueMetricParents(AllMetricsData allMetrics)
    {
        for (MetricsData data : allMetrics.metricData) {
            addUnique(allMetrics.uniqueMetricParents, data.metricParents);
        }
    }

    protected void collateUniqueMetrics(AllMetricsData allMetrics)
    {
        for (MetricsData data : allMetrics.metricData) {
            for (List<DataObject> metrics : data.metrics) {
                addUnique(allMetrics.uniqueMetrics, metrics);
            }
        }
    }

    /**
     * Keeps first-seen order and skips nulls; contains makes this a linear scan for each value.
     */
    private static void addUnique(List<DataObject> target, List<DataObject> values)
    {
        if (values != null) {
            for (DataObject value : values) {
                if (value != null && !target.contains(value)) {
                    target.add(value);
                }
            }
        }
    }

    /** A time plot shows parents in its labels when its metrics come from several parents. */
    protected void determineMultiParent(TimeChart rootChart, AllMetricsData allMetrics)
    {
        // Only time plots take the flag; it is false whenever the metrics share a single parent.
        if (rootChart instanceof TimePlotChart) {
            ((TimePlotChart) rootChart).setMultiParent(isMultiParent() && allMetrics.uniqueMetricParents.size() > 1);
        }
    }

    /** With one metric data the series are grouped by how its parents go; with several, each is a group. */
    protected String determineGrouping(AllMetricsData data)
    {
        // For example one MetricsData gives "metric" here, since isMultiParent is true, while two
        // or more give "flat".
        if (data.metricData.size() == 1) {
            return determineGroupingForMetricParents(data.metricData.get(0));
        }
        return "flat";
    }

    /** One data view for each metric data, the chart's own first. */
    protected void prepareForUpdateFromMetrics(TimeChart rootChart, AllMetricsData allMetrics, String grouping, ComponentContext componentContext)
    {
        // Existing data views are reused by index and missing ones are added; with 1 existing view
        // and 3 MetricsData, view 0 is reused and views 1 and 2 are added.
        dsMap = new HashMap<Integer, DatasetData>();
        allMetrics.dataViews = new ArrayList<ChartDataView>();
        for (int i = 0; i < allMetrics.metricData.size(); i++) {
            ChartDataView dataView = i < rootChart.getDataView().size() ? rootChart.getDataView(i) : rootChart.addDataView(i);
            allMetrics.dataViews.add(dataView);
        }
    }

    /** Values of one data view are drawn in the unit of its first binding. */
    protected void scaleAxisUnits(AllMetricsData allMetrics, TimeChart rootChart, Map<DataObject, DataObject> unitConversionMap,
                                  ComponentContext componentContext, String grouping)
    {
        // Maps each binding's unit to the first binding's unit unless the map already holds it.
        // For units [ms, s] this adds ms to ms and s to ms, and the data view's y axis is recorded
        // with ms; nothing is done when the first unit is null.
        for (int i = 0; i < allMetrics.metricData.size(); i++) {
            MetricsData data = allMetrics.metricData.get(i);
            if (!data.originalMetricUnits.isEmpty() && data.originalMetricUnits.get(0) != null) {
                DataObject axisUnit = data.originalMetricUnits.get(0);
                for (DataObject unit : data.originalMetricUnits) {
                    if (unit != null && !unitConversionMap.containsKey(unit)) {
                        unitConversionMap.put(unit, axisUnit);
                    }
                }
                rootChart.getMetaData().getAxisToUnitMap().put(allMetrics.dataViews.get(i).getYAxis(), axisUnit);
            }
        }
    }

    /** Each binding's unit and bounds take the unit its values are converted to. */
    protected void convertUnits(ComponentContext componentContext, List<MetricsData> metricData, Collection<DatasetData> dsDatas,
                                Map<DataObject, DataObject> unitConversionMap)
    {
        // A binding whose original unit has no mapping keeps its unit and bounds as they are;
        // otherwise its bounds and marker bounds are rescaled in place into the mapped unit.
        for (MetricsData data : metricData) {
            for (int j = 0; j < data.metricUnits.size(); j++) {
                DataObject desired = unitConversionMap.get(data.originalMetricUnits.get(j));
                if (desired != null) {
                    data.metricUnits.set(j, desired);
                    for (DataBounds bounds : data.metricBounds.get(j)) {
                        bounds.scale(componentContext, desired);
                    }
                    if (data.markerBounds.get(j) != null) {
                        data.markerBounds.get(j).scale(componentContext, desired);
                    }
                }
            }
        }
    }

    /** Markers given in another unit are moved into the unit of their binding. */
    protected void cleanupUnitRelatedData(ComponentContext componentContext, TimeChart rootChart, List<MetricsData> metricData)
    {
        // Runs after convertUnits, so unit is already the converted unit of the binding.
        for (MetricsData data : metricData) {
            for (int j = 0; j < data.metricYMarkers.size(); j++) {
                List<JCMarker> markers = data.metricYMarkers.get(j);
                DataObject unit = data.metricUnits.get(j);
                if (markers == null || unit == null) {
                    continue;
                }
                for (JCMarker marker : markers) {
                    // Only UnitMarkers with a unit that differs from the binding's are changed;
                    // their value is rescaled from the marker's unit into the binding's unit and
                    // the marker then takes that unit.
                    if (marker instanceof UnitMarker && ((UnitMarker) marker).getUnit() != null && !unit.equals(((UnitMarker) marker).getUnit())) {
                        marker.setValue(UnitRenderer.scaleValue(componentContext, ((UnitMarker) marker).getUnit(), unit, marker.getValue()));
                        ((UnitMarker) marker).setUnit(unit);
                    }
                }
            }
        }
    }

    /** The whole time range is without data until the data points cut their slices out of it. */
    protected void setupNoDataZones(AllMetricsData allMetrics, TimeChart rootChart)
    {
        SpecificTimeRange range = rootChart.getSpecificTimeRange();
        // Without no-data areas shown, or without a specific time range, the zones stay null and
        // nothing is shaded.
        if (rootChart.isShowNoDataAreas() && range != null) {
            allMetrics.noDataZones = new ArrayList<Date[]>();
            allMetrics.noDataZones.add(new Date[] {range.getStart(), range.getEnd()});
        }
    }

    /** Each span left without data is shaded on the time axis. */
    protected void addNoDataThreshold(TimeChart rootChart, List<Date[]> noDataZones)
    {
        // All zones are drawn on the first data view's x axis, with their dates turned into axis
        // values.
        if (noDataZones == null || rootChart.getDataView().isEmpty()) {
            return;
        }
        JCAxis xAxis = rootChart.getDataView(0).getXAxis();
        for (Date[] zone : noDataZones) {
            rootChart.addSolidThreshold(true, xAxis.dateToValue(zone[0]), xAxis.dateToValue(zone[1]), rootChart.getNoDataColor());
        }
    }

    protected void updateFromMetrics(ComponentContext componentContext,
                                     TimeChart rootChart,
                                     ConfigDataObject dataObject,
                                     ConfigDataObject parentDataObject,
                                     AllMetricsData data,
                                     String grouping)
    {
        // Cleared before the views are filled so that envelopes, blank data and thresholds from an
        // earlier update do not build up.
        rootChart.unsetEnvelopes();
        rootChart.unsetIntentionallyBlankData();
        rootChart.unsetThresholds();
        for (int dvi = 0; dvi < data.dataViews.size(); dvi++) {
            populateDataView(componentContext, data, data.dataViews, dvi, grouping, rootChart);
        }
        // Runs once all views are filled, since it looks at the series count of the first view.
        cleanupDefaultYAxis(rootChart);
    }

    /**
     * Builds the data set of data view dvi from the collated data, turns it into points, and
     * records what stands behind each series, its markers and its envelopes on the chart.
     */
    protected void populateDataView(ComponentContext componentContext,
                                    AllMetricsData data,
                                    List<ChartDataView> dataViews,
                                    int dvi,
                                    String grouping,
                                    TimeChart rootChart)
    {
        // The data set is filled in three calls whose order matters: lookup properties first, then
        // the series metrics, then the rest.
        DatasetData dsData = new DataGroupingDSData();
        dsData.noDataZones = data.noDataZones;
        dsData.showDataAtStartEndTimes = showDataAtStartEndTimes;
        dsData.determineMetricLookupProperties(data, dvi);
        dsData.extractMetricsFromMetricData(componentContext, data, dvi, rootChart);
        dsData.extractRemainingDataFromMetricData(componentContext, data, dvi, rootChart);
        Map<DataObject, DataObject> unitConversionMap = rootChart.getMetaData().getUnitConversionMap();
        // A unit with a mapping in the conversion map is replaced by its target; null and unmapped
        // units are kept as they are.
        for (DataObject unit : dsData.originalUnits) {
            dsData.seriesUnits.add(unit != null && unitConversionMap.containsKey(unit) ? unitConversionMap.get(unit) : unit);
        }
        MetricsData mData = data.metricData.get(dvi);
        // The binding's y axis properties replace the default YAxisProperties the data set starts
        // with.
        if (mData.yAxisProperties != null) {
            dsData.yProps = mData.yAxisProperties;
        }
        // Stored by view index so the data set and its bounds can be found again after this
        // update.
        dsMap.put(dvi, dsData);
        boundsMap.put(dvi, dsData.bounds);

        // Bar charts take TimeBarPointCreator; every other time chart takes the plain
        // DataPointCreator.
        DataPointCreator creator = rootChart instanceof TimeBarChart ? new TimeBarPointCreator() : new DataPointCreator();
        creator.createDataPoints(componentContext, dsData, rootChart, dataViews.get(dvi), null, rootChart.getSelectedMetric(componentContext), null);
        // The entry is refreshed from the chart so the steps below work on the chart's own view at
        // dvi.
        ChartDataView targetDV = rootChart.getDataView(dvi);
        dataViews.set(dvi, targetDV);

        // Bounded by both the metadata count and the view's series, so series without metadata and
        // metadata without a series are both skipped.
        for (int k = 0; k < dsData.seriesMetaData.size() && k < targetDV.getNumSeries(); k++) {
            DataIndexMetaData meta = dsData.seriesMetaData.get(k);
            if (meta != null) {
                meta.dv = targetDV;
                meta.series = targetDV.getSeries(k);
                meta.seriesIndex = k;
                meta.seriesLabel = dsData.seriesLabels.get(k);
            }
            List<JCMarker> markers = k < dsData.seriesMarkers.size() ? dsData.seriesMarkers.get(k) : null;
            if (markers != null) {
                for (JCMarker marker : markers) {
                    // A marker already on the view is not added twice, but its relation to series
                    // k is still recorded.
                    if (!targetDV.getMarkers().contains(marker)) {
                        marker.setParent(targetDV);
                        targetDV.getMarkers().add(marker);
                    }
                }
                rootChart.addMarkerRelations(markers, new JCDataIndex(targetDV, targetDV.getSeries(k), k, 0));
            }
        }
        rootChart.getMetaData().getSeriesDataIndexMap().put(targetDV, dsData.seriesMetaData);

        // Envelope e is tied to dsData.envelopes entry e, so the creator must return envelopes in
        // the order of that list.
        List<JCEnvelope> envelopes = creator.createEnvelopeDataPoints(componentContext, dsData, rootChart, targetDV);
        if (envelopes != null) {
            rootChart.addEnvelopes(envelopes);
            for (int e = 0; e < envelopes.size(); e++) {
                int index = dsData.envelopes.get(e).getRelatedSeriesIndex();
                rootChart.addEnvelopeRelation(envelopes.get(e), new JCDataIndex(targetDV, targetDV.getSeries(index), index, 0));
            }
        }
        List<JCThreshold> thresholds = creator.createThresholdDataPoints(componentContext, dsData, rootChart, targetDV);
        if (thresholds != null) {
            rootChart.addThresholds(thresholds);
        }

        JCAxis yAxis = targetDV.getYAxis();
        if (dsData.yProps.label != null) {
            yAxis.setTitle(new JCAxisTitle(dsData.yProps.label));
        }
        if (dsData.yProps.hide) {
            yAxis.setVisible(false);
        }
        // Double.MAX_VALUE marks an axis limit that is not set, which leaves the axis to scale
        // itself.
        if (dsData.yProps.min != Double.MAX_VALUE) {
            yAxis.setMin(dsData.yProps.min);
        }
        if (dsData.yProps.max != Double.MAX_VALUE) {
            yAxis.setMax(dsData.yProps.max);
        }
    }

    /** A first data view left without series does not show its y axis. */
    protected void cleanupDefaultYAxis(TimeChart rootChart)
    {
        List<ChartDataView> dataViews = rootChart.getDataView();
        // Only with more than one view: an empty first view would otherwise show a bare axis next
        // to the views that hold the series.
        if (dataViews.size() > 1 && dataViews.get(0).getNumSeries() == 0) {
            dataViews.get(0).getYAxis().setVisible(false);
        }
    }
}

/*
 * Reads a time-plot chart's configuration object and caches on the handler everything the chart
 * needs about its metric bindings: the metrics and their parents, units and number renderers,
 * per-metric styles and palette entries, label configs, envelopes, bound methods, marker flags,
 * y-axis settings and y-markers. update first resolves the metrics through updateMetrics and then
 * builds the styles, whose lists are padded to the metric count, so the metrics must be known
 * before the styles. Fields persist between calls, and many are overwritten only when their
 * property is set. update returns the handler itself, and the chart then reads the results through
 * the getters. The static eval methods turn stored label configs into strings on demand.
 */
package com.raldaro.wcf.components.chart.properties.timeplot;

import com.raldaro.wcf.components.chart.properties.BaseChart;
import com.raldaro.wcf.components.chart.properties.BaseUpdateHandler;
import com.raldaro.wcf.components.chart.properties.BoundsMethod;
import com.raldaro.wcf.components.chart.properties.DataStyle;
import com.raldaro.wcf.components.renderer.basic.RendererUtils;
import com.raldaro.wcf.components.util.MetricUtils;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.component.theme.PaletteEntry;
import com.raldaro.wcf.core.component.theme.ThemeObject;
import com.raldaro.wcf.core.data.metric.MetricHelper;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigType;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.jclass.chart.JCMarker;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *         com.raldaro.wcf.core.component.ComponentUpdateHandler for components
 *         with
 *         dataType = "com.raldaro.definition.components.base.timeplotComp".
 *         <p>
 *         Uses {@link BaseUpdateHandler} as a base case. Has additional
 *         requirements to handle the various metric bindings that most charts
 *         feature.
 *         </p>
 *         <p>
 *         Assumptions: the update handler object can be reused since the
 *         initial creation and update is done on the fly.
 *         </p>
 */
@SuppressWarnings({"PMD.TooManyMethods", "PMD.TooManyFields"})
public class MetricDataBindingsUpdate extends BaseUpdateHandler {
    // Names of the properties read from the configuration object. The range, multiplier and label
    // names are read from each envelope entry rather than from the top-level object, and showAvg,
    // showMax and showMin are read from the nested markers object.
    public static final String METRIC_PROPERTY_NAME = "metric";
    public static final String METRICS_PROPERTY_NAME = "metrics";
    public static final String METRIC_RENDERER_PROPERTY_NAME = "metricNumberRenderer";
    public static final String METRIC_STYLES_PROPERTY_NAME = "metricStyles";
    public static final String METRIC_STYLE_PROPERTY_NAME = "metricStyle";
    public static final String METRIC_LABEL_PROPERTY_NAME = "metricLabel";
    public static final String UNIT_LABEL_PROPERTY_NAME = "unitLabel";
    public static final String LEGEND_LABELS_PROPERTY_NAME = "legendLabels";
    public static final String LEGEND_LABEL_PROPERTY_NAME = "legendLabel";
    public static final String METRIC_VALUE_PROPERTY_NAME = "metricValue";
    public static final String ENVELOPES_PROPERTY_NAME = "envelopes";
    public static final String ENVELOPE_RANGE_PROPERTY_NAME = "range";
    public static final String ENVELOPE_MULTIPLIER_PROPERTY_NAME = "multiplier";
    public static final String ENVELOPE_LABEL_PROPERTY_NAME = "label";
    public static final String MARKERS_PROPERTY_NAME = "markers";
    public static final String SHOW_THRESHOLDS_PROPERTY_NAME = "showThresholds";
    public static final String SHOW_AVG_PROPERTY_NAME = "showAvg";
    public static final String SHOW_MAX_PROPERTY_NAME = "showMax";
    public static final String SHOW_MIN_PROPERTY_NAME = "showMin";
    public static final String LOWER_BOUND_METHOD_PROPERTY_NAME = "lowerBound";
    public static final String UPPER_BOUND_METHOD_PROPERTY_NAME = "upperBound";
    public static final String YAXIS_PROPERTY_NAME = "yAxis";
    public static final String YMARKER_PROPERTY_NAME = "yMarkers";


    // Metrics resolved by updateMetrics, index-aligned with metricParents. A null entry stands for
    // a data point, or a data point value, that had no metric object. The list may be null when no
    // metric property has been bound yet.
    protected List<DataObject> metrics;
    // Set to true once either the metrics or the metric property is set. Nothing here resets it to
    // false, so it stays true for later calls on the same handler.
    boolean hasBoundData;
    // After update this holds one entry per metric, null where no style is configured. It is built
    // from the metricStyles list or, when the type declares metricStyle, from that single style
    // shared by every metric.
    protected List<DataStyle> metricStyles;
    protected ConfigProperty metricStyleProperty;
    // When true, updateMetrics looks up a palette entry registered for the metric or for its type
    // property. It is set through setUseRegisteredStyles, which has to be called before update for
    // the lookup to happen.
    private boolean useRegisteredStyles;
    // Palette entry from the registered-style lookup or from the metricStyle's own palette. It is
    // copied into every slot of metricPaletteEntries when metricStyle is used, and it keeps its
    // value across calls because nothing here clears it.
    private ThemeObject metricPaletteEntry;
    // Parallel to metricStyles and the same size: all nulls for the metricStyles property, or the
    // shared metricPaletteEntry in every slot for the metricStyle property.
    protected List<ThemeObject> metricPaletteEntries;
    // Enum value of the metricValue property, or null. It is passed with metricContainment to
    // MetricUtils.getMetricValueUnit to find the unit of the displayed value.
    protected String metricPropertyName = null;
    // Containment property of the first resolved metric, or the data point's results property when
    // the value is null. It is set only while it is null, so the first value found is kept across
    // later points and calls.
    protected Property metricContainment = null;
    // Unit of the metrics themselves. It is compared with metricValueUnit to choose how a renderer
    // is obtained, and it is handed to the y-axis update as its data unit.
    protected DataObject metricUnit;
    protected DataObject metricValueUnit;
    protected List<DataObject> metricParents;
    // Label configs are stored unevaluated because they may be runtime values. The eval methods
    // resolve them against the time range only when a label is requested.
    protected Object metricLabelConfig;
    protected Object unitLabelConfig;
    protected Object legendLabelsConfig;
    protected Object singleLegendLabelConfig;
    protected List<DataRenderer> metricRenderers;
    // One EnvelopeInfo per configured envelope that has a range. Entries without a range are left
    // out.
    protected List<EnvelopeInfo> envelopes;
    // Marker and threshold flags default to false and change only when their property is set.
    protected boolean showThresholds = false;
    protected boolean showAvg = false;
    protected boolean showMax = false;
    protected boolean showMin = false;
    protected YAxisUpdate yaxisUpdate;
    // Y-axis markers built from the yMarkers list. Markers that come back null or have a NaN value
    // are left out.
    protected List<JCMarker> ymarkers;
    protected BoundsMethod lowerBoundMethod;
    protected BoundsMethod upperBoundMethod;

    private static final Log METRIC_LOG = LogFactory.getLog(MetricDataBindingsUpdate.class);

    public MetricDataBindingsUpdate() {
    }

    @Override
    public Object update(ComponentContext componentContext,
                         Object rootTarget,
                         Object target,
                         ConfigType dataType,
                         ConfigProperty dataProperty,
                         ConfigDataObject dataObject,
                         ConfigDataObject parentDataObject) {
        // if dataObject contains null, don't afford any property checking to avoid
        // exceptions
        if (dataObject == null) {
            return null;
        }

        // Any IllegalArgumentException from the optional reads in this method is swallowed. The
        // affected field then keeps its earlier value, and the remaining properties are still
        // processed.
        try {
            this.metricPropertyName = this.getEnum(dataObject, METRIC_VALUE_PROPERTY_NAME);
        } catch (IllegalArgumentException iae) {
        }

        //get the metric(s)
        updateMetrics(componentContext, rootTarget, dataObject);


        // does the uses have options for metric styles?
        try {
            // The metrics must already be resolved at this point, because the style list is padded
            // to metrics.size(). For example, with 3 metrics and 1 configured style, the list ends
            // as [style, null, null].
            if (dataObject.getType().getProperty(METRIC_STYLES_PROPERTY_NAME) != null) {
                this.metricStyleProperty = dataObject.getType().getProperty(METRIC_STYLES_PROPERTY_NAME);

                this.metricStyles = new ArrayList<DataStyle>();
                // Null entries in the configured list stay null, so each style keeps the index of
                // the metric it belongs to.
                if (dataObject.isSet(METRIC_STYLES_PROPERTY_NAME)) {
                    List<ConfigDataObject> metricStylesList = dataObject.getList(METRIC_STYLES_PROPERTY_NAME);
                    if (metricStylesList != null) {
                        for (ConfigDataObject metricStyleConfig : metricStylesList) {
                            if (metricStyleConfig == null) {
                                this.metricStyles.add(null);
                            } else {
                                this.metricStyles.add(new DataStyle(componentContext, metricStyleConfig, (BaseChart) rootTarget, this.timeRange));
                            }
                        }
                    }
                }
                if (this.metrics != null) {
                    while (this.metricStyles.size() < this.metrics.size()) {
                        this.metricStyles.add(null);
                    }
                }
                // This is the case where the metricStyles field gets removed and there were previously metrics.
                // Then the metricStyles ConfigProperty is not null but the metricStyles list is null and metrics
                // is not null. So by initializing the metricStyles list to a list with size of metrics list
                // the charts will now have something to check (besides a null reference) and will then register
                // things correctly. Otherwise forgetting to do this will cause the chart to still think it
                // has a metricPaletteEntry and the metricStyles field will still have software styles registered.
                this.metricPaletteEntries = new ArrayList<ThemeObject>();
                // Every palette slot starts as null, one per style, so metricPaletteEntries and
                // metricStyles have the same size.
                for (  int i = 0 ; i < this.metricStyles.size(); i++ ) {
                	this.metricPaletteEntries.add(null);
                }
            }
        } catch (IllegalArgumentException iae) {
        }

        // add option to tie to metricStyle object as well
        try {
            // When the type also declares metricStyle, this block runs after the one above and
            // replaces metricStyleProperty, metricStyles and metricPaletteEntries.
            ConfigProperty styleProp = dataObject.getType().getProperty(METRIC_STYLE_PROPERTY_NAME);
            if (styleProp != null) {
                this.metricStyleProperty = dataObject.getType().getProperty(METRIC_STYLE_PROPERTY_NAME);

                this.metricStyles = new ArrayList<DataStyle>();
                ConfigDataObject style = null;
                if (dataObject.isSet(METRIC_STYLE_PROPERTY_NAME)) {
                    style = (ConfigDataObject) dataObject.get(METRIC_STYLE_PROPERTY_NAME);
                }

                // Without resolved metrics the style list stays empty, so metricPaletteEntries
                // ends up empty as well.
                if (this.metrics != null) {
                    DataStyle ds = null;
                    if (style != null) {
                        ds = new DataStyle(componentContext, style, (BaseChart) rootTarget, this.timeRange);

                        // this is if display styles like the gtg line styles are bound to a metricStyle rather than to a set
                        // metric object. Do this so the metricSet chart pulls from the right colors.
                        PaletteEntry dsPaletteEntry = ds.getPaletteEntry();
                        // The style's own palette entry replaces one found through registered
                        // styles. A null palette entry leaves the earlier entry in place.
                        if (dsPaletteEntry != null){
                        	this.metricPaletteEntry = dsPaletteEntry;
                        }
                    }
                    // The same DataStyle instance fills every slot; it is null when metricStyle is
                    // unset. For 2 metrics the list is [ds, ds].
                    while (this.metricStyles.size() < this.metrics.size()) {
                        this.metricStyles.add(ds);
                    }
                }
                // This is the case where the metricStyles field gets removed and there were previously metrics.
                // Then the metricStyles ConfigProperty is not null but the metricStyles list is null and metrics
                // is not null. So by initializing the metricStyles list to a list with size of metrics list
                // the charts will now have something to check (besides a null reference) and will then register
                // things correctly. Otherwise forgetting to do this will cause the chart to still think it
                // has a metricPaletteEntry and the metricStyles field will still have software styles registered.
                this.metricPaletteEntries = new ArrayList<ThemeObject>();
                // Each slot gets the shared metricPaletteEntry. That entry may come from
                // updateMetrics, from the style above or from an earlier call.
                for (  int i = 0 ; i < this.metricStyles.size(); i++ ) {
                	this.metricPaletteEntries.add(this.metricPaletteEntry);
                }
            }

        } catch (IllegalArgumentException iae) {
        }

        // options for metric labels
        try {
            // Only a set property overwrites the stored config. An unset label keeps the value
            // from an earlier update on this handler.
            if (dataObject.isSet(METRIC_LABEL_PROPERTY_NAME)) {
                this.metricLabelConfig = dataObject.get(METRIC_LABEL_PROPERTY_NAME);
            }
        } catch (IllegalArgumentException iae) {
        }

        try {
            if (dataObject.isSet(UNIT_LABEL_PROPERTY_NAME)) {
                this.unitLabelConfig = dataObject.get(UNIT_LABEL_PROPERTY_NAME);
            }
        } catch (IllegalArgumentException iae) {
        }

        try {
            // A single legendLabel is kept apart from the legendLabels list. The legend getters
            // use it only when legendLabels is null.
            if (dataObject.isSet(LEGEND_LABEL_PROPERTY_NAME)) {
                this.singleLegendLabelConfig = dataObject.get(LEGEND_LABEL_PROPERTY_NAME);
            }
        } catch (IllegalArgumentException iae) {
        }

        // options for legend labels
        try {
            if (dataObject.isSet(LEGEND_LABELS_PROPERTY_NAME)) {
                this.legendLabelsConfig = dataObject.get(LEGEND_LABELS_PROPERTY_NAME);
            }
        } catch (IllegalArgumentException iae) {
        }

        // options for lower and upper bounds
        try {
            // Both bounds share one try block, so an exception on the lower bound leaves the upper
            // bound unread and at its earlier value.
            this.lowerBoundMethod = (BoundsMethod) dataObject.getEnum(LOWER_BOUND_METHOD_PROPERTY_NAME);
            this.upperBoundMethod = (BoundsMethod) dataObject.getEnum(UPPER_BOUND_METHOD_PROPERTY_NAME);
        } catch (IllegalArgumentException iae) {
        }

        // options for envelopes
        try {
            // A non-null list replaces any earlier envelopes. A null list leaves the earlier
            // envelopes as they were.
            List<ConfigDataObject> envelopeList = dataObject.getList(ENVELOPES_PROPERTY_NAME);
            if (envelopeList != null) {
                this.envelopes = new ArrayList<EnvelopeInfo>();
                for (ConfigDataObject envelopeConfig : envelopeList) {
                    String range = this.getEnum(envelopeConfig, ENVELOPE_RANGE_PROPERTY_NAME);

                    // Entries without a range are skipped and produce no EnvelopeInfo.
                    if (range == null) {
                        continue;
                    }

                    // The multiplier property is evaluated to a Number over this.timeRange. When
                    // that yields null the multiplier is 1.0, while a configured 2 gives 2.0.
                    Number multNumber = (Number) BaseUpdateHandler.evaluateEither(
                            componentContext,
                            rootTarget,
                            envelopeConfig,
                            envelopeConfig.getType().getProperty(ENVELOPE_MULTIPLIER_PROPERTY_NAME),
                            this.timeRange,
                            Number.class);
                    double multiplier;
                    if (multNumber == null) {
                        multiplier = 1.0;
                    } else {
                        multiplier = multNumber.doubleValue();
                    }

                    EnvelopeInfo envInfo = new EnvelopeInfo();
                    envInfo.setRange(range);
                    envInfo.setMultiplier(multiplier);

                    // The label is stored unevaluated, together with the whole envelope config.
                    envInfo.setLabelConfig(envelopeConfig.get(ENVELOPE_LABEL_PROPERTY_NAME));
                    envInfo.setConfig(envelopeConfig);
                    this.envelopes.add(envInfo);
                }
            }
        } catch (IllegalArgumentException iae) {
        }

        // options for markers
        try {
            // Each flag changes only when it is set in the nested markers object. Unset flags keep
            // their earlier values, which are false until first set.
            if (dataObject.isSet(MARKERS_PROPERTY_NAME)) {
                ConfigDataObject markersDObj = dataObject.getDataObject(MARKERS_PROPERTY_NAME);
                if (markersDObj != null) {
                    if (markersDObj.isSet(SHOW_AVG_PROPERTY_NAME)) {
                        this.showAvg = markersDObj.getBoolean(SHOW_AVG_PROPERTY_NAME);
                    }
                    if (markersDObj.isSet(SHOW_MAX_PROPERTY_NAME)) {
                        this.showMax = markersDObj.getBoolean(SHOW_MAX_PROPERTY_NAME);
                    }
                    if (markersDObj.isSet(SHOW_MIN_PROPERTY_NAME)) {
                        this.showMin = markersDObj.getBoolean(SHOW_MIN_PROPERTY_NAME);
                    }
                }
            }
        } catch (IllegalArgumentException iae) {
        }

        // option for thresholds
        try {
            if (dataObject.isSet(SHOW_THRESHOLDS_PROPERTY_NAME)) {
                this.showThresholds = dataObject.getBoolean(SHOW_THRESHOLDS_PROPERTY_NAME);
            }
        } catch (IllegalArgumentException iae) {
        }

        // option for YAxis properties
        if (dataObject.isSet(YAXIS_PROPERTY_NAME)) {
            // A new y-axis handler is created each time yAxis is set. It gets the metric unit
            // resolved by updateMetrics and the time range before its update runs. This block has
            // no IllegalArgumentException guard, so such an exception raised here reaches the
            // caller. When yAxis is unset, the earlier yaxisUpdate stays.
            this.yaxisUpdate = new YAxisUpdate();
            this.yaxisUpdate.setDataUnit(this.metricUnit);
            this.yaxisUpdate.setTimeRange(this.timeRange);

            // Passes rootTarget as both root and target, along with the yAxis property's value
            // type, the property and its config, and the current object as parent.
            this.yaxisUpdate.update(
                    componentContext,
                    rootTarget,
                    rootTarget,
                    dataType.getProperty(YAXIS_PROPERTY_NAME).getValueType(),
                    dataType.getProperty(YAXIS_PROPERTY_NAME),
                    (ConfigDataObject) dataObject.get(YAXIS_PROPERTY_NAME),
                    dataObject
            );
        }

        try {
            if (dataObject.isSet(YMARKER_PROPERTY_NAME)) {
                // Each entry is cast to ConfigDataObject and handled by its own YMarkerUpdate,
                // which shares this handler's time range.
                List<?> markerObjectList = (List) dataObject.get(YMARKER_PROPERTY_NAME);
                if (markerObjectList != null) {
                    this.ymarkers = new ArrayList<JCMarker>();
                    for (Object markerObjectEntry : markerObjectList) {
                        ConfigDataObject markerObject = (ConfigDataObject) markerObjectEntry;
                        YMarkerUpdate ymarkerUpdate = new YMarkerUpdate();
                        ymarkerUpdate.setTimeRange(this.timeRange);

                        JCMarker marker = (JCMarker) ymarkerUpdate.update(
                                componentContext,
                                rootTarget,
                                rootTarget,
                                dataType.getProperty(YMARKER_PROPERTY_NAME).getValueType(),
                                dataType.getProperty(YMARKER_PROPERTY_NAME),
                                markerObject,
                                dataObject
                        );
                        // Markers that come back null, or whose value is NaN, are dropped, so the
                        // resulting list can be shorter than the configured one.
                        if ((marker != null) && !Double.isNaN(marker.getValue())) {
                            this.ymarkers.add(marker);
                        }
                    }
                }
            }
        } catch (IllegalArgumentException iae) {
        }

        // The handler itself is the result. Callers read the resolved settings through the getters
        // below.
        return this;
    }

    // assumes same metrics for all elements (comparison metrics, etc.)
    public void updateMetrics(ComponentContext componentContext, Object rootTarget, ConfigDataObject dataObject) {

        if (dataObject == null) {
            return;
        }

        // Reads the plural metrics property first and the singular metric property second. When
        // both are set and the singular one resolves, it replaces metrics and metricParents and,
        // in most of its branches, metricRenderers.
        try {
            // need to get one or more metrics,
            // with or without renderers ...
            if (dataObject.getType().getProperty(METRICS_PROPERTY_NAME) != null) {
                if (dataObject.isSet(METRICS_PROPERTY_NAME)) {
                    hasBoundData = true;
                    Object metricPropVal = dataObject.get(METRICS_PROPERTY_NAME);

                    // Fresh lists are made so metrics from an earlier call do not mix in.
                    // metricRenderers is replaced only in the runtime-value branch, so the List
                    // and DataObject branches keep any earlier renderers.
                    this.metrics = new ArrayList<DataObject>();
                    this.metricParents = new ArrayList<DataObject>();
                    if (metricPropVal instanceof RuntimeValue) {
                        // The runtime value is resolved to one DataPoint per metric.
                        DataPoint [] metricDataPoints = this.evaluateRVAsDataPointArray(componentContext, rootTarget, dataObject, METRICS_PROPERTY_NAME, this.timeRange);
                        if (metricDataPoints != null) {
                            this.metricRenderers = new ArrayList<DataRenderer>();
                            for (DataPoint metricDataPoint : metricDataPoints) {
                                // A null data point adds null to all three lists, so later indices
                                // stay aligned.
                                if (metricDataPoint == null) {
                                    this.metrics.add(null);
                                    this.metricParents.add(null);
                                    this.metricRenderers.add(null);
                                } else {
                                    Object metricDPValue = metricDataPoint.getValue(componentContext);
                                    // A null value still counts as a metric. Its unit, containment
                                    // and parent then come from the data point's results methods
                                    // instead of from a metric object.
                                    if ((metricDPValue instanceof DataObject) || (metricDPValue == null)) {
                                        //capture the units
                                        if (this.metricUnit == null) {
                                        	if (metricDPValue != null) {
                                                this.metricUnit = ((DataObject) metricDPValue).getContainmentProperty().getUnit();
                                            } else {
                                        		this.metricUnit = metricDataPoint.getResultsUnit(componentContext);
                                        	}
                                        }

                                        //get the containment property from the metric entity
                                        if (this.metricContainment == null) {
                                        	if (metricDPValue != null) {
                                                this.metricContainment = ((DataObject) metricDPValue).getContainmentProperty();
                                            } else {
                                        		this.metricContainment = metricDataPoint.getResultsProperty(-1);
                                        	}
                                        }

                                        DataObject metricDObj = (DataObject) metricDPValue;
                                        this.metrics.add(metricDObj);
                                        DataObject metricContainer = null;
                                        if (metricDObj != null) {
                                            metricContainer = metricDObj.getContainer();
                                        }
                                        // Fallback when the metric is null or has no container.
                                        if (metricContainer == null) {
                                            metricContainer = metricDataPoint.getResultsParent(-1);
                                        }
                                        this.metricParents.add(metricContainer);

                                        // The configured renderer is read again for each point.
                                        // metricValueUnit is recomputed from the shared
                                        // containment and the metricValue name.
                                        DataRenderer setDR = (DataRenderer) dataObject.get(METRIC_RENDERER_PROPERTY_NAME);

                                        this.metricValueUnit = MetricUtils.getMetricValueUnit(this.metricContainment, this.metricPropertyName);

                                        DataRenderer metricRenderer;
                                        // When the metric unit equals the value unit, the data
                                        // point supplies its own number renderer, keyed by the
                                        // configured renderer's id or by null. Otherwise
                                        // RendererUtils builds a renderer for the value unit.
                                        if ((this.metricUnit != null) && this.metricUnit.equals(this.metricValueUnit)) {
                                            metricRenderer = metricDataPoint.getMetricNumberRenderer(componentContext, (setDR == null)?  null : setDR.getId());
                                        } else {
                                            metricRenderer = RendererUtils.getMetricNumberRenderer(setDR, null, metricValueUnit, componentContext);
                                        }

                                        this.metricRenderers.add(metricRenderer);
                                    } else {
                                        // A value of any other type is logged and skipped. No
                                        // entry is added to metrics, metricParents or
                                        // metricRenderers for that point, so the three lists stay
                                        // the same length.
                                        METRIC_LOG.warn("Expected DataObject, but metric was bound to " + metricDPValue.getClass().getName());
                                    }
                                }
                            }
                        }
                    } else if (metricPropVal instanceof List) {
                        // A list of metrics (MetricsChartPortletHelper stores one runtime value a
                        // metric) adds each metric and its container, like a bound DataObject.
                        for (Object item : (List<?>) metricPropVal) {
                            // Each list item is evaluated on its own. Only DataObject results are
                            // kept, so other items leave no entry in either list.
                            Object metric = evaluateRV(componentContext, rootTarget, item, METRICS_PROPERTY_NAME, this.timeRange, Object.class);
                            if (metric instanceof DataObject) {
                                this.metrics.add((DataObject) metric);
                                this.metricParents.add(((DataObject) metric).getContainer());
                            }
                        }
                    } else {
                        // A directly bound DataObject becomes a single metric with its container
                        // as parent. Units, containment and renderers are not touched here.
                        if (metricPropVal instanceof DataObject) {
                            DataObject metricDObj = (DataObject) metricPropVal;
                            this.metrics.add(metricDObj);
                            DataObject metricContainer = null;
                            if (metricDObj != null) {
                                metricContainer = metricDObj.getContainer();
                            }
                            this.metricParents.add(metricContainer);
                        }
                    }
                }
            }
        } catch (IllegalArgumentException iae) {
        }

        try {
            // set with single metric
            if (dataObject.getType().getProperty(METRIC_PROPERTY_NAME) != null) {
                if (dataObject.isSet(METRIC_PROPERTY_NAME)) {
                    hasBoundData = true;

                    Object metricPropVal = dataObject.get(METRIC_PROPERTY_NAME);
                    if (metricPropVal instanceof RuntimeValue) {
                        // Here the runtime value resolves to one DataPoint, whose value can be a
                        // list of metrics, one metric, or null.
                        DataPoint metricDataPoint = this.evaluateRVAsDataPoint(componentContext, rootTarget, dataObject, METRIC_PROPERTY_NAME, this.timeRange);
                        if (metricDataPoint != null) {
                            Object metricDPValue = metricDataPoint.getValue(componentContext);
                            if (metricDPValue instanceof List<?>) {
                                // The data point's list is assigned as is rather than copied into
                                // a new list, so metrics refers to that same list object.
                                this.metrics = (List<DataObject>) metricDPValue;
                                this.metricParents = new ArrayList<DataObject>();

                                for (DataObject metric: this.metrics) {
                                	DataObject metricContainer = null;
                                    if (metric != null) {
                                        metricContainer = metric.getContainer();
                                    }
                                    if (metricContainer == null) {
                                        metricContainer = metricDataPoint.getResultsParent(-1);
                                    }
                                    this.metricParents.add(metricContainer);

                                    if (metric != null) {
                                        // Unit and registered palette entry come from the first
                                        // non-null metric that finds metricUnit still null. Later
                                        // metrics in the list do not change them.
                                        if (this.metricUnit == null) {
                                            this.metricUnit = metric.getContainmentProperty().getUnit();
                                            if (this.useRegisteredStyles) {
                                                this.metricPaletteEntry = MetricHelper.lookupMetricPaletteEntry(metric, componentContext);
                                            }
                                        }
                                        if (this.metricContainment == null) {
                                            this.metricContainment = metric.getContainmentProperty();
                                        }
                                    }
                                }
                                // If no metric supplied them, the data point's results provide the
                                // unit and containment.
                                if (this.metricUnit == null) {
                                    this.metricUnit = metricDataPoint.getResultsUnit(componentContext);
                                }
                                if (this.metricContainment == null) {
                                    this.metricContainment = metricDataPoint.getResultsProperty(-1);
                                }
                            } else {
                                if (metricDPValue instanceof DataObject) {
                                    DataObject metric = (DataObject) metricDPValue;
                                    this.metrics = new ArrayList<DataObject>();
                                    this.metrics.add(metric);

                                    this.metricParents = new ArrayList<DataObject>();
                                    DataObject metricContainer = null;
                                    if (metric != null) {
                                        metricContainer = metric.getContainer();
                                    }
                                    if (metricContainer == null) {
                                        metricContainer = metricDataPoint.getResultsParent(-1);
                                    }
                                    this.metricParents.add(metricContainer);

                                    if (this.metricUnit == null) {
                                        this.metricUnit = metric.getContainmentProperty().getUnit();
                                    }
                                    if (this.metricContainment == null) {
                                        this.metricContainment = metric.getContainmentProperty();
                                    }

                                    // For a single metric, the registered palette entry is looked
                                    // up on every call, not only when the unit was unset.
                                    if (this.useRegisteredStyles) {
                                        this.metricPaletteEntry = MetricHelper.lookupMetricPaletteEntry(metric, componentContext);
                                    }
                                } else {
                                    // Any other non-null type is only logged, and metrics, parents
                                    // and renderers-to-be stay as before until the renderer step
                                    // below.
                                    if (metricDPValue != null) {
                                        METRIC_LOG.warn("Expected DataObject, but metric was bound to " + metricDPValue.getClass().getName());
                                    } else {
                                        // A null value still yields one null metric, so the chart
                                        // gets one slot. Its parent, unit and containment come
                                        // from the data point.
                                        this.metrics = new ArrayList<DataObject>();
                                        this.metrics.add(null);
                                        this.metricParents = new ArrayList<DataObject>();
                                        DataObject thisParent = metricDataPoint.getResultsParent(-1);
                                        this.metricParents.add(thisParent);

                                        if (this.metricUnit == null) {
                                            this.metricUnit = metricDataPoint.getResultsUnit(componentContext);
                                        }
                                        if (this.metricContainment == null) {
                                            this.metricContainment = metricDataPoint.getResultsProperty(-1);
                                        }
                                        
                                        // Get the palette entry by looking up the metric was retrieved from.
                                        if (this.useRegisteredStyles && (thisParent != null)) {
                                            // With no metric object to look up, the palette entry
                                            // is found from the parent's type and the data point's
                                            // results property.
                                            Type metricParentType = thisParent.getType();
                                            Property typeProperty = metricDataPoint.getResultsProperty(-1);
                
                                            this.metricPaletteEntry = MetricHelper.lookupTypePropertyPaletteEntry(metricParentType, typeProperty, componentContext);
                                        }
                                    }
                                }
                            }
                        }

                        // This renderer step runs for every runtime-value binding, including a
                        // null data point. In that case the RendererUtils branch is taken, because
                        // the first condition fails.
                        DataRenderer setDR = (DataRenderer) dataObject.get(METRIC_RENDERER_PROPERTY_NAME);

                        this.metricValueUnit = MetricUtils.getMetricValueUnit(this.metricContainment, this.metricPropertyName);

                        DataRenderer metricRenderer;
                        if ((metricDataPoint != null) && (this.metricUnit != null) && this.metricUnit.equals(this.metricValueUnit)) {
                            metricRenderer = metricDataPoint.getMetricNumberRenderer(componentContext, (setDR == null)?  null : setDR.getId());
                        } else {
                            metricRenderer = RendererUtils.getMetricNumberRenderer(setDR, null, this.metricValueUnit, componentContext);
                        }

                        // A single renderer is kept even when the data point yielded a list of
                        // several metrics.
                        this.metricRenderers = new ArrayList<DataRenderer>();
                        this.metricRenderers.add(metricRenderer);

                    } else {
                        // A directly bound DataObject. metricUnit and metricContainment are not
                        // set in this branch, and the value unit is derived from this metric's own
                        // containment.
                        if (metricPropVal instanceof DataObject) {
                            DataObject metric = (DataObject) metricPropVal;
                            this.metrics = new ArrayList<DataObject>();
                            this.metrics.add(metric);

                            this.metricParents = new ArrayList<DataObject>();
                            if (metric != null) {
                                this.metricParents.add(metric.getContainer());
                            } else {
                                this.metricParents.add(null);
                            }


                            if (this.useRegisteredStyles) {
                                this.metricPaletteEntry = MetricHelper.lookupMetricPaletteEntry(metric, componentContext);
                            }

                            this.metricValueUnit = MetricUtils.getMetricValueUnit((metric == null) ? null : metric.getContainmentProperty(), this.metricPropertyName);

                            // RendererUtils gets the metric itself here, unlike the runtime-value
                            // branches, which pass null for it.
                            DataRenderer metricRenderer = RendererUtils.getMetricNumberRenderer(
                                    (DataRenderer) dataObject.get(METRIC_RENDERER_PROPERTY_NAME),
                                    metric,
                                    this.metricValueUnit,
                                    componentContext
                            );

                            this.metricRenderers = new ArrayList<DataRenderer>();
                            this.metricRenderers.add(metricRenderer);
                        }
                    }
                }
            }
        } catch (IllegalArgumentException iae2) {
        }
    }

    // Null until a metrics or metric property has been bound. In the singular list case it is the
    // data point's own list object.
    public List<DataObject> getMetricObjects() {
        return this.metrics;
    }

    public List<DataStyle> getMetricStyles() {
        return this.metricStyles;
    }

    public ConfigProperty getMetricStyleProperty() {
        return this.metricStyleProperty;
    }

    public Property getMetricContainment() {
        return this.metricContainment;
    }

    public List<ThemeObject> getMetricPaletteEntries() {
        return this.metricPaletteEntries;
    }

    public Object getMetricLabelConfig() {
        return this.metricLabelConfig;
    }


    // Evaluates the stored metricLabel config over this handler's time range.
    public String getMetricLabel(ComponentContext componentContext, Object rootTarget) {
        return evalMetricLabel(componentContext, rootTarget, this.metricLabelConfig, this.timeRange);
    }

    // Static so callers can evaluate a label config they hold themselves. A runtime value is
    // evaluated to a String under the metricLabel property name, a null config gives null, and
    // anything else becomes its toString.
    public static String evalMetricLabel(ComponentContext componentContext,
                                           Object rootTarget,
                                           Object mlConfig,
                                           TimeRange timeRange) {
        if (mlConfig == null) {
            return null;
        }

        if (mlConfig instanceof RuntimeValue) {
            return evaluateRV(componentContext, rootTarget, mlConfig, METRIC_LABEL_PROPERTY_NAME, timeRange, String.class);
        } else {
            return mlConfig.toString();
        }
    }

    public Object getUnitLabelConfig() {
        return this.unitLabelConfig;
    }

    // Evaluates the stored unitLabel config over this handler's time range.
    public String getUnitLabel(ComponentContext componentContext, Object rootTarget) {
        return evalUnitLabel(componentContext, rootTarget, this.unitLabelConfig, this.timeRange);
    }

    // Same rules as evalMetricLabel, but runtime values are evaluated under the unitLabel property
    // name.
    public static String evalUnitLabel(ComponentContext componentContext,
                                         Object rootTarget,
                                         Object ulConfig,
                                         TimeRange tr) {
        if (ulConfig == null) {
            return null;
        }

        if (ulConfig instanceof RuntimeValue) {
            return evaluateRV(componentContext, rootTarget, ulConfig, UNIT_LABEL_PROPERTY_NAME, tr, String.class);
        } else {
            return ulConfig.toString();
        }
    }

    // legendLabels takes precedence over legendLabel. When both are set, the single label is never
    // returned.
    public Object getLegendLabelsConfig() {
        if (this.legendLabelsConfig != null) {
            return this.legendLabelsConfig;
        } else if (this.singleLegendLabelConfig != null) {
            return this.singleLegendLabelConfig;
        } else {
            return null;
        }
    }

    // The boolean tells evalLegendLabels whether the config came from the plural or the singular
    // property, which decides how a runtime value is evaluated.
    public List<String> getLegendLabels(ComponentContext componentContext, Object rootTarget) {
        if (this.legendLabelsConfig != null) {
            return evalLegendLabels(componentContext, rootTarget, this.legendLabelsConfig, true, this.timeRange);
        } else if (this.singleLegendLabelConfig != null) {
            return evalLegendLabels(componentContext, rootTarget, this.singleLegendLabelConfig, false, this.timeRange);
        } else {
            return null;
        }
    }

    // With isList, a runtime value becomes a string list and a List is returned as is. Every other
    // result is wrapped in a one-element list, so a singular label "CPU" yields ["CPU"], while a
    // runtime value that evaluates to null yields null.
    public static List<String> evalLegendLabels(ComponentContext componentContext,
                                                  Object rootTarget,
                                                  Object legLabelsConfig,
                                                  boolean isList,
                                                  TimeRange tr) {
        if (legLabelsConfig == null) {
            return null;
        }

        Object legLabelsObj;
        if (isList) {
            if (legLabelsConfig instanceof RuntimeValue) {
               return evaluateRVAsStringList(componentContext, rootTarget, legLabelsConfig, LEGEND_LABELS_PROPERTY_NAME, tr);
            } else if (legLabelsConfig instanceof List) {
                return (List<String>) legLabelsConfig;
            } else {
                legLabelsObj = legLabelsConfig.toString();
            }
        } else {
            if (legLabelsConfig instanceof RuntimeValue) {
                legLabelsObj = evaluateRV(componentContext, rootTarget, legLabelsConfig, LEGEND_LABEL_PROPERTY_NAME, tr, String.class);
            } else {
                legLabelsObj = legLabelsConfig.toString();
            }
        }

        if (legLabelsObj instanceof String) {
            ArrayList<String> labelList = new ArrayList<String>();
            labelList.add((String) legLabelsObj);
            return labelList;
        } else {
            return null;
        }
    }

    public List<DataRenderer> getMetricRenderers() {
        return this.metricRenderers;
    }

    // Unit of the metrics themselves. It can differ from getMetricValueUnit, which is derived from
    // the containment and the metricValue name.
    public DataObject getMetricUnit() {
        return this.metricUnit;
    }

    public DataObject getMetricValueUnit() {
        return this.metricValueUnit;
    }

    public List<DataObject> getMetricParents() {
        return this.metricParents;
    }

    public String getMetricPropertyName() {
        return this.metricPropertyName;
    }

    public List<EnvelopeInfo> getEnvelopes() {
        return this.envelopes;
    }

    public boolean getShowThresholds() {
        return this.showThresholds;
    }

    public boolean getShowAvg() {
        return this.showAvg;
    }

    public boolean getShowMax() {
        return this.showMax;
    }

    public boolean getShowMin() {
        return this.showMin;
    }

    public BoundsMethod getLowerBoundMethod() {
        return this.lowerBoundMethod;
    }

    public BoundsMethod getUpperBoundMethod() {
        return this.upperBoundMethod;
    }

    public YAxisUpdate getYAxisProperties() {
        return this.yaxisUpdate;
    }

    public List<JCMarker> getYMarkers() {
        return this.ymarkers;
    }

    // Takes effect on the next update, since the palette lookups in updateMetrics read this flag.
    public void setUseRegisteredStyles(boolean useRegisteredStyles) {
      this.useRegisteredStyles = useRegisteredStyles;
    }

	// True once any metric or metrics property has been set on this handler, even if it resolved
	// to no metric objects.
	public boolean hasBoundData() {
		return hasBoundData;
	}
}

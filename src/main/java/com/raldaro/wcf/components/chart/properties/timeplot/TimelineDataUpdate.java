/*
 * Turns a timeline chart configuration into one timeline data view on a BaseChart. update reads
 * the root settings, then scans the groups to learn which features are in play: severity,
 * compare-on values, durations and object labels. It then builds the stop, severity and group
 * TimeLineStates. processData walks each group's timeline objects and turns each object into a
 * start point and an end point appended to a OneSeries. It then numbers the states, converts dates
 * to seconds past the time axis base and installs a data source; the label mode decides whether
 * series are per group, per timeline object or per state. Flags, state maps and needsTimeBase are
 * instance fields shared by these methods during one update call, so the steps must run in the
 * order update calls them, while getEarliestDate separately finds the earliest date among the
 * bound timeline objects.
 */
package com.raldaro.wcf.components.chart.properties.timeplot;

import com.raldaro.wcf.components.chart.metadata.TimelineMetaData;
import com.raldaro.wcf.components.chart.properties.BaseChart;
import com.raldaro.wcf.components.chart.properties.BaseUpdateHandler;
import com.raldaro.wcf.components.chart.properties.ChartUpdateUtils;
import com.raldaro.wcf.components.chart.properties.DataStyle;
import com.raldaro.wcf.components.chart.properties.EarliestDateHandler;
import com.raldaro.wcf.components.chart.properties.ImageSymbol;
import com.raldaro.wcf.components.chart.properties.PaletteUpdateHelper;
import com.raldaro.wcf.components.chart.properties.UpdateUtils;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.LogUtils;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.theme.PaletteEntry;
import com.raldaro.wcf.core.component.theme.ThemeObject;
import com.raldaro.wcf.core.module.IconSize;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigType;
import com.raldaro.wcf.core.module.references.IconReference;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.renderers.IconRenderer;
import com.raldaro.wcf.core.util.ColorUtils;
import com.raldaro.wcf.core.util.severity.Severity;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.datasupport.util.ConversionUtils;
import com.raldaro.wcf.jclass.chart.ChartDataView;
import com.raldaro.wcf.jclass.chart.ChartDataViewSeries;
import com.raldaro.wcf.jclass.chart.JCAxis;
import com.raldaro.wcf.jclass.chart.JCChartArea;
import com.raldaro.wcf.jclass.chart.JCChartStyle;
import com.raldaro.wcf.jclass.chart.JCDataIndex;
import com.raldaro.wcf.jclass.chart.JCDataRange;
import com.raldaro.wcf.jclass.chart.JCTimeLineChartFormat;
import com.raldaro.wcf.jclass.chart.TimeLineState;
import com.raldaro.wcf.jclass.chart.data.JCDefaultDataSource;

import java.awt.Image;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * All working state lives in instance fields that update resets or rebuilds at its start, so flags
 * from one update call do not carry into the next; groups, labelMode and the other root settings
 * are overwritten by processRootProerties on every call.
 */
public class TimelineDataUpdate
    extends BaseUpdateHandler
    implements EarliestDateHandler
{

    /**
     * Config property names read from the root data object: the overall label, the list of groups
     * and the display switches.
     */
    public static final String LABEL_PROPERTY = "label";
    public static final String GROUPS_PROPERTY = "groups";
    public static final String SHOW_IN_LEGEND_PROPERTY = "showInLegend";
    public static final String SHOW_LABELS_PROPERTY = "showLabels";
    public static final String SHOW_NORMAL_SEVERITY_PROPERTY = "showNormalSeverity";
    public static final String SHOW_INFO_SEVERITY_PROPERTY = "showInfoSeverity";
    public static final String TRACK_POSITION_PROPERTY = "trackPosition";

    /**
     * Property names read from each group data object.
     */
    public static final String GROUP_LABEL_PROPERTY = "groupLabel";
    public static final String TIMELINE_OBJECTS_PROPERTY = "timelineObjects";
    public static final String PER_TIMELINE_OBJECT_SETTINGS_PROPERTY = "perTimelineObject";
    public static final String STYLE_PROPERTY = "style";
    public static final String ICON_PROPERTY = "icon";
    public static final String ICON_SIZE_PROPERTY = "iconSize";

    /**
     * Property names read from a group's perTimelineObject settings and from its compareOn
     * sub-object; the label name is shared by both.
     */
    public static final String TL_OBJECT_DESCRIPTION_PROPERTY = "description";
    public static final String TL_OBJECT_COMPARE_ON_PROPERTY = "compareOn";
    public static final String TL_OBJECT_COMPARE_ON_VALUE_PROPERTY = "value";
    public static final String TL_OBJECT_COMPARE_ON_VALUE_LIST_PROPERTY = "valueList";
    public static final String TL_OBJECT_COMPARE_ON_SHOW_POSSIBLES_PROPERTY = "showAllPossibleValues";
    public static final String TL_OBJECT_COMPARE_ON_LABEL_PROPERTY = "label";
    public static final String TL_OBJECT_DURATION_PROPERTY = "duration";
    public static final String TL_OBJECT_END_TIME_PROPERTY = "endTime";
    public static final String TL_OBJECT_LABEL_PROPERTY = "label";
    public static final String TL_OBJECT_SEVERITY_PROPERTY = "severity";
    public static final String TL_OBJECT_TIME_PROPERTY = "time";

    /**
     * Keys under which the timeline object being processed, and the compare-on value being styled,
     * are stored in componentContext.getContext() just before that object's or value's runtime
     * values are evaluated; the entries are overwritten, not removed, as the loops move on.
     */
    public static final String CURRENT_TIMELINE_OBJECT_CONTEXT_KEY = "currentTimelineObject";
    public static final String CURRENT_COMPARE_ON_VALUE_CONTEXT_KEY = "currentCompareOnValue";

    private static final Log LOG = LogFactory.getLog(TimelineDataUpdate.class);

    /**
     * Group settings from the root's groups list; it may hold null entries, which every loop
     * skips. Group states are indexed by counting only non-null groups, so createGroupStates,
     * processData and fillInGroupStates stay aligned.
     */
    private List<ConfigDataObject> groups;
    private String overallLabel;
    private boolean showInLegend;
    private boolean showInfoSeverity;
    private boolean showNormalSeverity;
    /**
     * Configured label mode; determineLabelMode replaces automatic with a concrete mode, and
     * createTimelineDataView and setTimelineFormat branch on the result.
     */
    private TimelineLabelMode labelMode;
    private TimelineTrackPosition trackPosition;
    /**
     * When tlObjectAsSeries is true each timeline object gets its own series; when stateAsSeries
     * is true each severity or compare-on state gets its own series; when both are false each
     * group is one series.
     */
    private boolean tlObjectAsSeries;
    private boolean stateAsSeries;
    /**
     * Maps each non-ignored severity to its index in the severity state list; built by
     * createSeverityStates only when some group uses severity.
     */
    private Map<Severity, Integer> severityMap;
    /**
     * Maps each compare-on value to its index in the compare-on state list; it exists only between
     * its creation in update and being cleared at the end of update.
     */
    private Map<Object, Integer> compareOnMap;
    /**
     * Per-state bookkeeping for every TimeLineState created during update: its DataStyle, whether
     * durations are drawn, whether it has received data and, in value mode, its own series. Set to
     * null at the end of update.
     */
    private Map<TimeLineState, StateInfo> stateInfoMap;
    /**
     * Feature flags, set by checkGroups when any qualifying group uses the feature; update resets
     * them all to false first.
     */
    private boolean usingSeverity = false;
    private boolean usingCompareOn = false;
    private boolean showAllPossibleCompareOnValues = false;
    private boolean usingNoDuration = false;
    private boolean usingObjectLabels = false;
    private boolean usingDurationWithSeverities = false;
    /**
     * Set when the chart's first data view is reused, so that the time axis base is taken from the
     * first data point processed.
     */
    private boolean needsTimeBase = false;
    /**
     * Limits the out-of-order error log to one message per update.
     */
    private boolean warnedOutOfOrder = false;
    /**
     * Opacity applied to filled duration bars; replaced from the context's threshold opacity on
     * each update.
     */
    private int fillAlpha = 100;

    /**
     * Builds the timeline from dataObject, writes it into the chart's data views and metadata map,
     * and always returns null. Step order matters: checkGroups must set the feature flags before
     * any state is built, and determineLabelMode must run before createTimelineDataView decides
     * whether to hide the y axis. Severity and group states must exist before processData maps
     * data onto them, and the data source must be installed before setTimelineFormat and the
     * metadata loop read its series.
     */
    @Override
    public Object update(final ComponentContext componentContext, final Object rootTarget,
                         final Object target, final ConfigType dataType,
                         final ConfigProperty dataProperty, final ConfigDataObject dataObject,
                         final ConfigDataObject parentDataObject)
    {
        // Resets all feature flags so that a previous update's groups do not affect this one.
        warnedOutOfOrder = false;
        usingSeverity = false;
        usingCompareOn = false;
        showAllPossibleCompareOnValues = false;
        usingNoDuration = false;
        usingObjectLabels = false;
        usingDurationWithSeverities = false;
        needsTimeBase = false;

        // Nothing is built unless there is configuration to read and the root target is a
        // BaseChart.
        if ((dataObject == null) || !(rootTarget instanceof BaseChart)) {
            return null;
        }

        BaseChart chart = (BaseChart) rootTarget;

        //Process properties
        processRootProerties(componentContext, chart, dataObject);

        //Exit early if no groups
        if (groups.isEmpty()) {
            return null;
        }

        // Sets usingSeverity, usingCompareOn, usingNoDuration and the other flags from every group
        // before any state is built.
        checkGroups(componentContext, chart);

        // Must follow checkGroups, because automatic mode depends on usingObjectLabels.
        determineLabelMode();

        //Create timeline ChartDataView
        ChartDataView timelineDV = createTimelineDataView(chart);

        // Fresh map for this update; every state created below registers its StateInfo here.
        stateInfoMap = new HashMap<TimeLineState, StateInfo>();

        //Populate the severity states
        List<TimeLineState> severityStates = new ArrayList<TimeLineState>();
        // Severity states are created up front for every shown severity, whether or not any data
        // uses them.
        if (usingSeverity) {
            createSeverityStates(componentContext, chart, timelineDV, severityStates);
        }

        JCChartStyle style = JCChartStyle.makeDefault(chart);
        // Stop state ends every interval. Each data point is a start slot holding the real state
        // followed by an end slot holding this state, and it always takes index 0 in processData's
        // final state list.
        TimeLineState stopState = new TimeLineState(timelineDV, null, style, false, true, null);

        //Create the group timeline states
        List<TimeLineState> groupStates = new ArrayList<TimeLineState>();
        // One state per non-null group, created with a label but no style; fillInGroupStates
        // styles them once the data shows whether durations are used.
        createGroupStates(componentContext, chart, timelineDV, groupStates);

        //Create the compareOn map
        if (usingCompareOn) {
            // Compare-on states are created while data is read, because the set of values is only
            // known then.
            compareOnMap = new HashMap<Object, Integer>();
        }

        List<TimelineMetaData> metaList = new ArrayList<TimelineMetaData>();//this is used to put at end of ChartDataView


        //Read data and add it to the timeline DV
        processData(componentContext, chart, timelineDV, severityStates, groupStates, stopState, metaList);

        //Set the timeline format
        setTimelineFormat(timelineDV);

        //add metadata from the series to the tlMetaMap
        Map<JCDataIndex, TimelineMetaData> tlMetaMap = chart.getMetaData().getTimelineDataMap();
        // Keys each metadata entry by the data view, the series at its recorded series index and
        // its start point index; setSeriesIndex must have been called on every series' metadata
        // for these keys to be right.
        for (TimelineMetaData tlMeta : metaList) {
            tlMetaMap.put(new JCDataIndex(timelineDV, timelineDV.getSeries(tlMeta.getSeriesIndex()),
                                          tlMeta.getSeriesIndex(), tlMeta.getPoint()), tlMeta);
        }

        // The per-update maps are dropped so that no states or values are held between updates.
        if (usingCompareOn) {
            compareOnMap = null;
        }
        stateInfoMap = null;

        return null;
    }//update

    /**
     * Copies root settings into fields, evaluating the label runtime value against the inherited
     * timeRange; the two enum settings are cast directly from getEnum.
     */
    protected void processRootProerties(final ComponentContext componentContext, final BaseChart chart,
                                        final ConfigDataObject root)
    {
        groups = root.getList(GROUPS_PROPERTY);
        overallLabel = evaluateRV(componentContext, chart, root, root.getType(), LABEL_PROPERTY, timeRange,
                                  String.class);

        showInLegend = ConversionUtils.convertToBoolean(root.get(SHOW_IN_LEGEND_PROPERTY));
        showInfoSeverity = ConversionUtils.convertToBoolean(root.get(SHOW_INFO_SEVERITY_PROPERTY));
        showNormalSeverity = ConversionUtils.convertToBoolean(root.get(SHOW_NORMAL_SEVERITY_PROPERTY));
        labelMode = (TimelineLabelMode) root.getEnum(SHOW_LABELS_PROPERTY);
        trackPosition = (TimelineTrackPosition) root.getEnum(TRACK_POSITION_PROPERTY);

        // Opacity is read on every update, so a change in the context's threshold opacity applies
        // to the next rebuild.
        fillAlpha = ChartUpdateUtils.getThresholdOpacity(componentContext);
    }// processRootProerties

    /**
     * A group counts toward the flags only if it has timeline objects, per-object settings and a
     * time value. Each flag is ORed over the groups, so one group using severity makes
     * usingSeverity true for the whole chart. Within a group, severity wins over compareOn, and
     * showAllPossibleCompareOnValues keeps the setting of the last qualifying group that sets
     * compareOn.
     */
    protected void checkGroups(final ComponentContext componentContext, final BaseChart chart)
    {
        for (ConfigDataObject group : groups) {
            if (group == null) {
                continue;
            }

            // Evaluates the object list here only to see whether it is bound; processGroupData
            // evaluates it again for the data.
            List<?> timelineObjects = evaluateRV(componentContext, chart, group, group.getType(),
                                                 TIMELINE_OBJECTS_PROPERTY, timeRange, List.class);
            if (timelineObjects == null) {
                continue;
            }

            ConfigDataObject tlObjSetting = group.getDataObject(PER_TIMELINE_OBJECT_SETTINGS_PROPERTY);
            if (tlObjSetting == null) {
                continue;
            }

            RuntimeValue timeRV = (RuntimeValue) tlObjSetting.get(TL_OBJECT_TIME_PROPERTY);
            if (timeRV == null) {
                continue;
            }

            // Any group with neither a duration nor an end time makes createSeverityStates use
            // severity icons as point symbols.
            if ((!tlObjSetting.isSet(TL_OBJECT_DURATION_PROPERTY)) &&
                (!tlObjSetting.isSet(TL_OBJECT_END_TIME_PROPERTY))) {
                usingNoDuration = true;
            }

            if (tlObjSetting.isSet(TL_OBJECT_LABEL_PROPERTY)) {
                usingObjectLabels = true;
            }

            if (tlObjSetting.isSet(TL_OBJECT_SEVERITY_PROPERTY)) {
                usingSeverity = true;
            }
            else if (tlObjSetting.isSet(TL_OBJECT_COMPARE_ON_PROPERTY)) {
                usingCompareOn = true;
                ConfigDataObject compareOn = (ConfigDataObject) tlObjSetting.get(TL_OBJECT_COMPARE_ON_PROPERTY);
                if (compareOn != null) {
                    showAllPossibleCompareOnValues =
                            ConversionUtils.convertToBoolean(compareOn.get(TL_OBJECT_COMPARE_ON_SHOW_POSSIBLES_PROPERTY));
                }
            }

            // Severity combined with a duration or end time keeps createSeverityStates from
            // setting fill pattern 0 on severity styles.
            if ((tlObjSetting.isSet(TL_OBJECT_SEVERITY_PROPERTY)) &&
                ((tlObjSetting.isSet(TL_OBJECT_DURATION_PROPERTY)) ||
                 (tlObjSetting.isSet(TL_OBJECT_END_TIME_PROPERTY)))) {
                usingDurationWithSeverities = true;
            }
        }

    }// checkGroups

    /**
     * Determine label display mode based on label mode and presence of labels
     */
    protected void determineLabelMode()
    {
        // Automatic mode picks group labels when groups has more than one entry, with null entries
        // counted here. Otherwise it picks object labels drawn on the chart when any group sets an
        // object label, and none otherwise. For example, one group whose objects set a label gives
        // objectChart, which makes tlObjectAsSeries true.
        if (labelMode == TimelineLabelMode.automatic) {
            if (groups.size() > 1) {
                labelMode = TimelineLabelMode.group;
            }
            else if (usingObjectLabels) {
                labelMode = TimelineLabelMode.objectChart;
            }
            else {
                labelMode = TimelineLabelMode.none;
            }
        }//if automatic

        // objectAxis and objectChart both put every timeline object in its own series; only value
        // puts each state in its own series.
        tlObjectAsSeries = ((labelMode == TimelineLabelMode.objectAxis) ||
                            (labelMode == TimelineLabelMode.objectChart));
        stateAsSeries = (labelMode == TimelineLabelMode.value);
    }// determineLabelMode

    /**
     * Reuses the first data view when it has no series. Otherwise it appends a new data view at
     * the next index, with a new y axis of its own, sharing x axis 0 for time. Only the reused
     * case sets needsTimeBase, so that the first processed point supplies the time axis base.
     */
    protected ChartDataView createTimelineDataView(final BaseChart chart)
    {
        //TODO: add new dataview and axis for each group where custom axis is set
        //add ChartDataView to last index
        JCChartArea chartArea = chart.getChartArea();
        JCAxis timeAxis = chart.getChartArea().getXAxis(0);
        ChartDataView timelineDV;
        JCAxis yAxis;

        ChartDataView firstDV = chart.getDataView(0);
        if (firstDV.getNumSeries() == 0) {
            timelineDV = firstDV;
            yAxis = timelineDV.getYAxis();
            yAxis.setAnnotationMethod(1);
            needsTimeBase = true;
        }
        else {
            //Create a new dataview and axis
            timelineDV = chart.addDataView(chart.getDataView().size());
            yAxis = new JCAxis(chartArea, true, 1);
            chartArea.setYAxis(chartArea.getYAxes().size(), yAxis);
            //set axes on dataview
            timelineDV.setXAxis(timeAxis);
            timelineDV.setYAxis(yAxis);
        }

        // For none and objectChart the y axis is hidden; the other modes keep it and change its
        // annotation in setTimelineFormat.
        if ((labelMode == TimelineLabelMode.none) || (labelMode == TimelineLabelMode.objectChart)) {
            yAxis.setVisible(false);
        }

        timelineDV.setChartType(ChartDataView.TIMELINE);
        timelineDV.setVisibleInLegend(showInLegend);

        return timelineDV;
    }// createTimelineDataView

    /**
     * Creates one state per severity not filtered by ignoreSeverity, in Severity.values() order,
     * and records each one's list index in severityMap. Fill colour is the severity colour at
     * fillAlpha. Icons replace the plain symbol only when some group has no duration and the
     * context is a RenderContext, with the symbol size taken from the image width. Returns the
     * same list it filled.
     */
    protected List<TimeLineState> createSeverityStates(final ComponentContext componentContext, final BaseChart chart,
                                                       final ChartDataView timelineDV,
                                                       final List<TimeLineState> severityStates)
    {


        //create a timeline state for each severity (except ignored ones)
        Severity[] allSeverities = Severity.values();
        severityMap = new HashMap<Severity, Integer>();
        for (Severity sev : allSeverities) {
            if (ignoreSeverity(sev)) {
                continue;
            }

            JCChartStyle style = new JCChartStyle();
            style.setFillColor(ColorUtils.applyAlphaToColor(sev.getColor(componentContext), fillAlpha));
            style.setLinePattern(0);

            if (!usingDurationWithSeverities) {
                style.setFillPattern(0);
            }

            style.setSymbolColor(sev.getColor(componentContext));
            Image severityImage = null;
            if (usingNoDuration && (componentContext instanceof RenderContext)) {
                severityImage = sev.getIcon(componentContext, "11", true);
                if (severityImage != null) {
                    style.getSymbolStyle().setCustomShape(new ImageSymbol(severityImage));
                    style.setSymbolSize(severityImage.getWidth(null));
                }
            }
            // Falls back to symbol shape 1 whenever no image was set, including in contexts other
            // than RenderContext.
            if (severityImage == null) {
                style.setSymbolShape(1);
            }

            // The index is taken before the add, so it equals the state's position in
            // severityStates.
            severityMap.put(sev, severityStates.size());
            TimeLineState state = new TimeLineState(timelineDV, sev.getLocalizedName(componentContext.getUserLocale()),
                                                    style, showInLegend);
            severityStates.add(state);

            StateInfo info = new StateInfo();
            // In value mode each severity state collects its own points in this series.
            if (stateAsSeries) {
                info.setSeries(new OneSeries());
            }//if
            stateInfoMap.put(state, info);
        }//for

        return severityStates;
    }// createSeverityStates

    /**
     * Creates one state per possible value, in the collection's iteration order, appending it to
     * compareOnStates and recording its index in compareOnMap; possibleValues must not be null.
     * Each value is put in the context before its style and label are evaluated. The label is the
     * configured label runtime value if set, else the localized name property when the value is a
     * DataObject, else toString. Legend visibility starts on only when showInLegend and
     * showAllPossibleCompareOnValues are both true; processTimelineObjectDataPoint turns it on
     * once data arrives.
     */
    protected void createCompareOnStates(final ComponentContext componentContext, final BaseChart chart,
                                         final ChartDataView timelineDV, final List<TimeLineState> compareOnStates,
                                         final Collection<?> possibleValues, final ConfigDataObject compareOn,
                                         final boolean usingDuration, final SpecificTimeRange specificRange)
    {
        for (Object val : possibleValues) {
            componentContext.getContext().put(CURRENT_COMPARE_ON_VALUE_CONTEXT_KEY, val);

            DataStyle dataStyle = createCompareOnStyle(componentContext, chart, compareOn);

            JCChartStyle style = JCChartStyle.makeDefault(chart);
            String compareLabel = null;
            if (compareOn.isSet(TL_OBJECT_COMPARE_ON_LABEL_PROPERTY)) {
                compareLabel = evaluateRV(componentContext, chart, compareOn.get(TL_OBJECT_COMPARE_ON_LABEL_PROPERTY),
                                          TL_OBJECT_COMPARE_ON_LABEL_PROPERTY, timeRange, String.class);
            }
            else {
                if (val instanceof DataObject) {
                    DataObject dVal = (DataObject) val;
                    Property nameProp = dVal.getType().findProperty("name");
                    if (nameProp != null) {
                        compareLabel = (String) dVal.getLocalizedValue(nameProp, componentContext.getLocale(),
                                                                       specificRange);
                    }//if found name prop
                }//if val is dt
                // Values without a name property, or whose localized name is null, fall back to
                // toString.
                if (compareLabel == null) {
                    compareLabel = val.toString();
                }
            }//if not labelRV

            TimeLineState compareOnTimelineState = new TimeLineState(timelineDV, compareLabel, style,
                                                                     (showInLegend && showAllPossibleCompareOnValues));
            // The icon goes on the state's current chart style; fillInCompareOnStates later copies
            // a custom symbol over to the rebuilt style.
            if (compareOn.isSet(ICON_PROPERTY)) {
                setIconOnStyle(componentContext, chart, compareOn, compareOnTimelineState.getChartStyle());
            }

            //add to states and map
            compareOnMap.put(val, compareOnStates.size());
            // The map now records this state's index; if the value was mapped before, it points at
            // this newer state.
            compareOnStates.add(compareOnTimelineState);

            //add to info map
            stateInfoMap.put(compareOnTimelineState,
                             new StateInfo(dataStyle, usingDuration, (stateAsSeries ? new OneSeries() : null), false));
        }//for each possible value
    }// createCompareOnStates

    /**
     * Creates one unstyled state per non-null group, in groups order, with a StateInfo whose
     * duration flag starts false. A group with an explicit style registers its palette entry with
     * the chart's palette updater now, before fillInCompareOnStates and fillInGroupStates draw
     * next entries.
     */
    protected void createGroupStates(final ComponentContext componentContext, final BaseChart chart,
                                     final ChartDataView timelineDV, final List<TimeLineState> groupStates)
    {
        PaletteUpdateHelper paletteUpdater = chart.getPaletteUpdater();
        for (ConfigDataObject group : groups) {
            if (group == null) {
                continue;
            }

            if (group.isSet(STYLE_PROPERTY)) {
                DataPoint paletteEntryDP = evaluateRVAsDataPoint(componentContext, chart, group, STYLE_PROPERTY,
                                                                 timeRange);
                PaletteEntry paletteEntry = null;
                // When the style evaluates to nothing, a null entry is still added to the list
                // passed to addToStyleSet.
                if (paletteEntryDP != null) {
                    paletteEntry = (PaletteEntry) paletteEntryDP.getValue(componentContext);
                }//if paletteEntry found
                List<ThemeObject> peList = new ArrayList<ThemeObject>();
                peList.add(paletteEntry);
                paletteUpdater.addToStyleSet(peList);
            }//if paletteEntry set

            //create timeline state
            String groupLabel = evaluateRV(componentContext, chart, group, group.getType(), GROUP_LABEL_PROPERTY,
                                           timeRange, String.class);

            //use an empty label instead of null
            if(groupLabel==null){
                // A blank label also keeps processTimelineObjectsData from turning on the group's
                // legend entry.
                groupLabel="";
            }

            // The style stays null until fillInGroupStates, and the legend flag starts false until
            // processTimelineObjectsData may switch it on.
            TimeLineState groupTimelineState = new TimeLineState(timelineDV, groupLabel, null, false);
            groupStates.add(groupTimelineState);
            stateInfoMap.put(groupTimelineState, new StateInfo());
        }//for
    }// createGroupStates

    /**
     * Runs after all data is read, because the fill depends on each group's StateInfo duration
     * flag. For each non-null group it builds a style from the next palette entry and adds an icon
     * if one is configured. Duration groups then get a translucent fill at fillAlpha, and others
     * get fill pattern 0. groupIndex counts only non-null groups, matching the order
     * createGroupStates used.
     */
    protected void fillInGroupStates(final ComponentContext componentContext, final BaseChart chart,
                                     final ChartDataView timelineDV, final List<TimeLineState> groupStates)
    {
        PaletteUpdateHelper paletteUpdater = chart.getPaletteUpdater();
        int groupIndex = 0;
        for (ConfigDataObject group : groups) {
            if (group == null) {
                continue;
            }

            //fill in style
            JCChartStyle style = createGroupStyle(componentContext, chart, paletteUpdater, group);
            if (group.isSet(ICON_PROPERTY)) {
                setIconOnStyle(componentContext, chart, group, style);
            }//if icon

            TimeLineState groupTimelineState = groupStates.get(groupIndex);
            StateInfo stateInfo = stateInfoMap.get(groupTimelineState);
            // A missing StateInfo is treated like a duration group.
            if ((stateInfo == null) || (stateInfo.isDurationUsed())) {
                style.setFillColor(ColorUtils.applyAlphaToColor(style.getFillColor(), fillAlpha));
            }
            else {
                style.setFillPattern(0);
            }

            groupTimelineState.setChartStyle(style);

            groupIndex++;
        }//for each group
    }// fillInGroupStates

    /**
     * Always consumes the next palette entry from the updater, even when the group has its own
     * style, and lets UpdateUtils merge it into the group's DataStyle, or into a null slot when no
     * style is set. The merged DataStyle, if any, is applied onto a default chart style, and line
     * pattern is forced to 0.
     */
    protected JCChartStyle createGroupStyle(final ComponentContext componentContext, final BaseChart chart,
                                            final PaletteUpdateHelper paletteUpdater, final ConfigDataObject group)
    {
        List<ThemeObject> peList = new ArrayList<ThemeObject>();
        ThemeObject pe = paletteUpdater.getNextPaletteEntry();
        peList.add(pe);

        List<DataStyle> styles = new ArrayList<DataStyle>();
        if (group.isSet(STYLE_PROPERTY)) {
            DataStyle dstyle = new DataStyle(componentContext, group, STYLE_PROPERTY, chart, timeRange);
            styles.add(dstyle);
        }
        else {
            // A null slot is passed when no style is configured; if styles.get(0) is still null
            // after the update call, updateChartStyle below is skipped.
            styles.add(null);
        }//else null

        UpdateUtils.updateStylesFromPaletteEntry(peList, styles, null, true, chart);

        JCChartStyle style = JCChartStyle.makeDefault(chart);
        DataStyle dstyle = styles.get(0);
        if (dstyle != null) {
            dstyle.updateChartStyle(style, chart, true, false);
        }

        style.setLinePattern(0);

        return style;
    }// createGroupStyle

    /**
     * Resolves the icon setting, evaluating it when it is a runtime value, and stops unless the
     * result is an IconReference. The image is rendered at the configured icon size and installed
     * as the style's custom symbol only for a RenderContext; in other contexts the style is left
     * as it was.
     */
    protected void setIconOnStyle(final ComponentContext componentContext, final BaseChart chart,
                                  final ConfigDataObject configDataObject, final JCChartStyle style)
    {
        Object iconConfig = configDataObject.get(ICON_PROPERTY);
        if (iconConfig instanceof RuntimeValue) {
            DataPoint iconDP = evaluateRVAsDataPoint(componentContext, chart, configDataObject, ICON_PROPERTY,
                                                     timeRange);
            if (iconDP != null) {
                iconConfig = iconDP.getValue(componentContext);
            }
        }//if icon is rv
        if (!(iconConfig instanceof IconReference)) {
            return;
        }

        IconReference iconRef = (IconReference) iconConfig;
        IconSize iconSize = configDataObject.getEnumValue(ICON_SIZE_PROPERTY, IconSize.class);
        IconRenderer iconRenderer = IconRenderer.getDefaultInstance(iconSize);
        if (componentContext instanceof RenderContext) {
            Image image = iconRenderer.renderIconAsImage((RenderContext) componentContext, iconRef);
            style.getSymbolStyle().setCustomShape(new ImageSymbol(image));
        }

    }// setIconOnStyle

    /**
     * Rebuilds each compare-on state's style after data is read. It takes the next palette entry
     * per state in list order, merges it into that state's DataStyle and forces line pattern 0. It
     * then fills translucently or sets fill pattern 0, depending on whether that state used
     * durations. A custom symbol from the old style, such as an icon set earlier, is carried over.
     * It runs before fillInGroupStates, so compare-on states take palette entries ahead of groups.
     */
    protected void fillInCompareOnStates(final ComponentContext componentContext, final BaseChart chart,
                                         final ChartDataView timelineDV, final List<TimeLineState> compareOnStates)
    {
        PaletteUpdateHelper paletteUpdater = chart.getPaletteUpdater();
        for (TimeLineState state : compareOnStates) {
            List<ThemeObject> peList = new ArrayList<ThemeObject>();
            ThemeObject pe = paletteUpdater.getNextPaletteEntry();
            peList.add(pe);

            StateInfo stateInfo = stateInfoMap.get(state);
            DataStyle dataStyle = null;
            if (stateInfo != null) {
                dataStyle = stateInfo.getDataStyle();
            }
            List<DataStyle> styles = new ArrayList<DataStyle>();
            styles.add(dataStyle);

            UpdateUtils.updateStylesFromPaletteEntry(peList, styles, null, true, chart);

            JCChartStyle newStyle = JCChartStyle.makeDefault(chart);
            DataStyle dstyle = styles.get(0);
            if (dstyle != null) {
                dstyle.updateChartStyle(newStyle, chart, true, false);
            }

            newStyle.setLinePattern(0);

            if ((stateInfo == null) || (stateInfo.isDurationUsed())) {
                newStyle.setFillColor(ColorUtils.applyAlphaToColor(newStyle.getFillColor(), fillAlpha));
            }
            else {
                newStyle.setFillPattern(0);
            }

            JCChartStyle oldStyle = state.getChartStyle();
            if (oldStyle.getSymbolStyle().getShape() == 11) {
                newStyle.getSymbolStyle().setCustomShape(oldStyle.getSymbolStyle().getCustomShape());
                newStyle.setSymbolSize(oldStyle.getSymbolSize());
            }//if symbol shape is custom (was set)

            state.setChartStyle(newStyle);
        }//for each state
    }// fillInCompareOnStates

    /**
     * Returns a DataStyle only when compareOn has an explicit style, and also registers that
     * style's palette entry with the palette updater on every call. Returns null otherwise,
     * leaving the look to the palette entry drawn in fillInCompareOnStates.
     */
    protected DataStyle createCompareOnStyle(final ComponentContext componentContext, final BaseChart chart,
                                             final ConfigDataObject compareOnConfig)
    {
        PaletteUpdateHelper paletteUpdater = chart.getPaletteUpdater();

        if (compareOnConfig.isSet(STYLE_PROPERTY)) {
            DataPoint paletteEntryDP = evaluateRVAsDataPoint(componentContext, chart, compareOnConfig, STYLE_PROPERTY,
                                                             timeRange);
            PaletteEntry paletteEntry = null;
            if (paletteEntryDP != null) {
                paletteEntry = (PaletteEntry) paletteEntryDP.getValue(componentContext);
            }//if paletteEntry found
            List<ThemeObject> peList = new ArrayList<ThemeObject>();
            peList.add(paletteEntry);
            paletteUpdater.addToStyleSet(peList);
            return new DataStyle(componentContext, compareOnConfig, STYLE_PROPERTY, chart, timeRange);
        }//if paletteEntry set
        return null;
    }// createCompareOnStyle

    /**
     * Walks the non-null groups in order, building parallel lists of x dates, y states and labels
     * for every series, plus metadata, and threads seriesIndex through processGroupData. In value
     * mode it then adds one series per severity and compare-on state. After styling, the states
     * are laid out as stop, severities, compare-on, then groups; each gets a data range of its own
     * index, and those indexes become the y values. For example, with two severities, three
     * compare-on values and two groups, stop is 0, severities are 1 and 2, compare-on values are 3
     * to 5 and groups are 6 and 7.
     */
    protected void processData(final ComponentContext componentContext, final BaseChart chart,
                               final ChartDataView timelineDV, final List<TimeLineState> severityStates,
                               final List<TimeLineState> groupStates, final TimeLineState stopState,
                               final List<TimelineMetaData> timelineMetaData)
    {
        JCAxis timeAxis = timelineDV.getXAxis();

        int seriesIndex = 0;
        int groupIndex = 0;

        List<List<Date>> seriesX = new ArrayList<List<Date>>();
        List<List<TimeLineState>> seriesY = new ArrayList<List<TimeLineState>>();
        List<String> seriesLabels = new ArrayList<String>();
        List<TimeLineState> compareOnStates = new ArrayList<TimeLineState>();

        for (ConfigDataObject group : groups) {
            if (group == null) {
                continue;
            }
            // groupStates.get(groupIndex) relies on groupStates holding exactly one state per
            // non-null group, in the same order.
            seriesIndex = processGroupData(componentContext, chart, timelineDV, group, severityStates,
                                           groupStates.get(groupIndex), compareOnStates, stopState, timelineMetaData,
                                           timeAxis, seriesX, seriesY, seriesLabels, groupIndex, seriesIndex);
            groupIndex++;
        }//for

        // States collect points during the group loop but only become series here, after every
        // group has been read.
        if (stateAsSeries) {
            if (usingSeverity) {
                for (TimeLineState state : severityStates) {
                    OneSeries stateSeries = stateInfoMap.get(state).getSeries();
                    // A severity with no points still gets a series holding one stop-state point
                    // at the range start, so every shown severity appears as a series.
                    if (stateSeries.getPointIndex() == 0) {
                        SpecificTimeRange specificRange = getSpecificTimeRangeFromRootTarget(chart);
                        stateSeries.getX().add(specificRange.getStart());
                        stateSeries.getY().add(stopState);
                    }//if no items were added
                    // The series index is the next slot in seriesX, so the metadata matches where
                    // the series lands.
                    stateSeries.setSeriesIndex(seriesX.size());
                    seriesX.add(stateSeries.getX());
                    seriesY.add(stateSeries.getY());
                    seriesLabels.add(state.getLabel());
                    timelineMetaData.addAll(stateSeries.getMeta());
                    seriesIndex++;
                }//for
            }//if using severity

            if (usingCompareOn) {
                for (TimeLineState state : compareOnStates) {
                    OneSeries stateSeries = stateInfoMap.get(state).getSeries();
                    if (stateSeries.getPointIndex() == 0) {
                        // Unused compare-on values get a series only when all possible values are
                        // shown; otherwise they are skipped.
                        if (!showAllPossibleCompareOnValues) {
                            continue;
                        }//if not showing unused series
                        SpecificTimeRange specificRange = getSpecificTimeRangeFromRootTarget(chart);
                        stateSeries.getX().add(specificRange.getStart());
                        stateSeries.getY().add(stopState);
                    }//if did not add points
                    stateSeries.setSeriesIndex(seriesX.size());
                    seriesX.add(stateSeries.getX());
                    seriesY.add(stateSeries.getY());
                    seriesLabels.add(state.getLabel());
                    timelineMetaData.addAll(stateSeries.getMeta());
                    seriesIndex++;
                }//for
            }//if using compare on
        }//if state as series

        // Styling waits until here so that the duration and data flags gathered while reading are
        // final; compare-on states are styled first, then groups.
        fillInCompareOnStates(componentContext, chart, timelineDV, compareOnStates);

        fillInGroupStates(componentContext, chart, timelineDV, groupStates);

        //add timeline states in order and remember each state's index
        List<TimeLineState> timelineStates = new ArrayList<TimeLineState>();
        HashMap<TimeLineState, Integer> stateToIndexMap = new HashMap<TimeLineState, Integer>();
        // The stop state takes index 0.
        stateToIndexMap.put(stopState, timelineStates.size());
        timelineStates.add(stopState);
        for (TimeLineState sevState : severityStates) {
            // Any earlier data ranges on the state are replaced by a range covering just its own
            // index.
            sevState.removeAllDataRanges();
            sevState.addDataRange(new JCDataRange(timelineStates.size(), timelineStates.size()));
            stateToIndexMap.put(sevState, timelineStates.size());
            timelineStates.add(sevState);
        }//for each severity state

        for (TimeLineState compState : compareOnStates) {
            compState.removeAllDataRanges();
            compState.addDataRange(new JCDataRange(timelineStates.size(), timelineStates.size()));
            stateToIndexMap.put(compState, timelineStates.size());
            timelineStates.add(compState);
        }//for each compare on state

        for (TimeLineState grpState : groupStates) {
            grpState.removeAllDataRanges();
            grpState.addDataRange(new JCDataRange(timelineStates.size(), timelineStates.size()));
            stateToIndexMap.put(grpState, timelineStates.size());
            timelineStates.add(grpState);
        }//for each group state


        double[][] dsSeriesX = new double[seriesX.size()][];
        double[][] dsSeriesY = new double[seriesY.size()][];
        String[] dsSeriesLabels = new String[seriesLabels.size()];

        for (int i = 0; i < seriesX.size(); i++) {
            List<Date> seriesDates = seriesX.get(i);
            dsSeriesX[i] = new double[seriesDates.size()];
            for (int j = 0; j < seriesDates.size(); j++) {
                // X values are seconds from the time axis base; with a base of 10:00:00, a date of
                // 10:01:30 becomes 90.0. The base must already be set, which the first processed
                // point does when needsTimeBase was true.
                dsSeriesX[i][j] = (seriesDates.get(j).getTime() - timeAxis.getTimeBase().getTime()) / 1000.0;
            }//for each entry in inner x series

            List<TimeLineState> innerSeriesY = seriesY.get(i);
            dsSeriesY[i] = new double[innerSeriesY.size()];
            for (int j = 0; j < innerSeriesY.size(); j++) {
                // Each state in the series is replaced by its index from stateToIndexMap, so the
                // stop state becomes 0.
                dsSeriesY[i][j] = (double) stateToIndexMap.get(innerSeriesY.get(j));
            }                       //for each entry in inner y series

            dsSeriesLabels[i] = seriesLabels.get(i);
        }

        JCDefaultDataSource ds = new JCDefaultDataSource(dsSeriesX, dsSeriesY, null, dsSeriesLabels,
                                                         (overallLabel == null) ? "" : overallLabel);
        timelineDV.setDataSource(ds);
        timelineDV.setTimeLineStates(timelineStates);
    }// processData

    /**
     * Processes one group's timeline objects when both the object list and the per-object settings
     * are present, and returns the next free series index. Without them no series is added for the
     * group, and its StateInfo duration flag is set false, so fillInGroupStates gives it fill
     * pattern 0.
     */
    protected int processGroupData(final ComponentContext componentContext, final BaseChart chart,
                                   final ChartDataView timelineDV, final ConfigDataObject group,
                                   final List<TimeLineState> severityStates, final TimeLineState groupTimelineState,
                                   final List<TimeLineState> compareOnStates, final TimeLineState stopState,
                                   final List<TimelineMetaData> timelineMetaData, final JCAxis timeAxis,
                                   final List<List<Date>> seriesX, final List<List<TimeLineState>> seriesY,
                                   final List<String> seriesLabels, final int groupIndex, final int seriesIndexParam)
    {
        int seriesIndex = seriesIndexParam;

        //process data with this group info
        List<DataObject> timelineObjects = evaluateRV(componentContext, chart, group, group.getType(),
                                                      TIMELINE_OBJECTS_PROPERTY, timeRange, List.class);
        boolean noGroupData = true;
        if (timelineObjects != null) {
            ConfigDataObject tlObjSetting = group.getDataObject(PER_TIMELINE_OBJECT_SETTINGS_PROPERTY);
            if (tlObjSetting != null) {
                noGroupData = false;
                seriesIndex = processTimelineObjectsData(componentContext, chart, timelineDV, timelineObjects,
                                                         tlObjSetting, severityStates, groupTimelineState,
                                                         compareOnStates, stopState, timelineMetaData, timeAxis,
                                                         seriesX, seriesY, seriesLabels, groupIndex, seriesIndex);
            }//if tl object settings were bound
        }//if tl objects set

        //fix duration at group level if needed
        if (noGroupData) {
            StateInfo groupStateInfo = stateInfoMap.get(groupTimelineState);
            if (groupStateInfo != null) {
                groupStateInfo.setDurationUsed(false);//group has no duration data
            }

        }//if no group data

        return seriesIndex;
    }// processGroupData

    /**
     * Reads the per-object settings once. Then, for each timeline object, it puts the object in
     * the context and evaluates its start time, optional duration or end time, and either its
     * severity or its compare-on value. Objects are skipped if they have no time, have a null end
     * time, fall before the range start when a duration runtime value is set, or have an ignored
     * severity. Each remaining object goes to processTimelineObjectDataPoint. The method returns
     * the next free series index after adding one series per object, one for the whole group, or
     * none in value mode.
     */
    protected int processTimelineObjectsData(final ComponentContext componentContext, final BaseChart chart,
                                             final ChartDataView timelineDV, final List<DataObject> timelineObjects,
                                             final ConfigDataObject tlObjSetting,
                                             final List<TimeLineState> severityStates,
                                             final TimeLineState groupTimelineState,
                                             final List<TimeLineState> compareOnStates, final TimeLineState stopState,
                                             final List<TimelineMetaData> timelineMetaData, final JCAxis timeAxis,
                                             final List<List<Date>> seriesX, final List<List<TimeLineState>> seriesY,
                                             final List<String> seriesLabels, final int groupIndex,
                                             final int seriesIndexParam)
    {
        int seriesIndex = seriesIndexParam;

        RuntimeValue timeRV = (RuntimeValue) tlObjSetting.get(TL_OBJECT_TIME_PROPERTY);

        //exit early if no time
        if (timeRV == null) {
            // Without a time value no points exist, so the group is marked as not using durations.
            StateInfo groupStateInfo = stateInfoMap.get(groupTimelineState);
            if (groupStateInfo != null) {
                groupStateInfo.setDurationUsed(false);//group has no duration data
            }
            return seriesIndex;
        }//if time not set

        RuntimeValue durationRV = (RuntimeValue) tlObjSetting.get(TL_OBJECT_DURATION_PROPERTY);
        RuntimeValue endTimeRV = (RuntimeValue) tlObjSetting.get(TL_OBJECT_END_TIME_PROPERTY);
        // Duration use is decided by configuration, not by each object's values, and is later
        // stored on the group's StateInfo.
        boolean usingDuration = ((durationRV != null) || (endTimeRV != null));

        RuntimeValue severityRV = (RuntimeValue) tlObjSetting.get(TL_OBJECT_SEVERITY_PROPERTY);
        ConfigDataObject compareOn = (ConfigDataObject) tlObjSetting.get(TL_OBJECT_COMPARE_ON_PROPERTY);
        RuntimeValue compareValueRV = null;
        RuntimeValue compareListRV = null;
        if (compareOn != null) {
            compareValueRV = (RuntimeValue) compareOn.get(TL_OBJECT_COMPARE_ON_VALUE_PROPERTY);
            compareListRV = (RuntimeValue) compareOn.get(TL_OBJECT_COMPARE_ON_VALUE_LIST_PROPERTY);
        }//if compareOn set

        RuntimeValue tlObjectLabelRV = (RuntimeValue) tlObjSetting.get(TL_OBJECT_LABEL_PROPERTY);
        RuntimeValue tlObjectDescriptionRV = (RuntimeValue) tlObjSetting.get(TL_OBJECT_DESCRIPTION_PROPERTY);

        OneSeries oneSeries = null;
        // In value mode, points go into each state's own series, so no group or object series is
        // started.
        if (!stateAsSeries) {
            oneSeries = new OneSeries();
        }//if not state as series it is tlObject or combined series

        // Only the range start is used here, by isDataInRange.
        SpecificTimeRange specificRange = getSpecificTimeRangeFromRootTarget(chart);
        Date rangeStart = specificRange.getStart();

        // These flags make compare-on state creation happen at most once per group, either from
        // the value list or from the enum type.
        boolean checkedCompare = false;
        boolean compareListEvaled = false;
        for (DataObject tlObject : timelineObjects) {
            componentContext.getContext().put(CURRENT_TIMELINE_OBJECT_CONTEXT_KEY, tlObject);

            //get timeline data
            Date time = evaluateRV(componentContext, chart, timeRV, TL_OBJECT_TIME_PROPERTY, timeRange, Date.class);
            if (time == null) {
                continue;
            }//if time not set
            // Starts at Integer 0, which isDataInRange and processTimelineObjectDataPoint treat as
            // no duration.
            Number duration = 0;

            //possibly compute duration
            if (durationRV != null) {
                duration = evaluateRV(componentContext, chart, durationRV, TL_OBJECT_DURATION_PROPERTY, timeRange,
                                      Number.class);
                // Only objects with a duration runtime value are checked against the range start
                // here.
                if (!isDataInRange(time, duration, rangeStart)) {
                    continue;
                }//if outside range

            }//if durationRV not null
            else if (endTimeRV != null) {
                Date endTime = evaluateRV(componentContext, chart, endTimeRV, TL_OBJECT_END_TIME_PROPERTY, timeRange,
                                          Date.class);
                // A null end time drops the object. Otherwise the duration becomes end minus start
                // in seconds, so 10:00:00 to 10:02:00 gives 120.0, and it is negative if the end
                // precedes the start.
                if (endTime == null) {
                    continue;
                }//if end time not set
                //given duration = end - start we get in seconds
                duration = (endTime.getTime() - time.getTime()) / 1000.0;
            }//else if endTimeRV not null

            //deal with other data
            Severity severity = Severity.none;
            Object compareValue = null;
            if (severityRV != null) {
                try {
                    // If the computation throws, severity stays none, which ignoreSeverity
                    // rejects, so the object is skipped.
                    severity = Severity.computeSeverity(severityRV, componentContext);
                }
                catch (RuntimeValueException rve) {
                    LOG.warn("problem evaluating timeline object severity", rve);
                }
                if (ignoreSeverity(severity)) {
                    continue;
                }
            }//if there is a severity rv
            else if (compareValueRV != null) {
                // The compare value is evaluated only when no severity is configured; a null value
                // sends the object to the group state below.
                compareValue = evaluateRV(componentContext, chart, compareValueRV, TL_OBJECT_COMPARE_ON_VALUE_PROPERTY,
                                          timeRange, Object.class);

                // The value list is evaluated once per group, on the first object that reaches
                // here, and a state is created for every listed value.
                if ((compareListRV != null) && !compareListEvaled) {
                    compareListEvaled = true;
                    List<?> compareList = evaluateRV(componentContext, chart, compareListRV,
                                                     TL_OBJECT_COMPARE_ON_VALUE_LIST_PROPERTY, timeRange, List.class);
                    createCompareOnStates(componentContext, chart, timelineDV, compareOnStates, compareList, compareOn,
                                          usingDuration, specificRange);
                }
                else if ((compareListRV == null) && (compareValue != null) && !checkedCompare) {
                    //no value list, so if the value is an enum value use all of its instances
                    checkedCompare = true;
                    // Enum values expand to states for all instances of their type. Any other
                    // value gets its state when its point is processed.
                    if ((compareValue instanceof DataObject) &&
                        ((DataObject) compareValue).getType().isEnum()) {
                        //get the enum instances list
                        createCompareOnStates(componentContext, chart, timelineDV, compareOnStates,
                                              ((DataObject) compareValue).getType().getInstances(), compareOn,
                                              usingDuration, specificRange);
                    }//if is enum
                }
            }

            // Plain objects use the group state, whose legend entry is set from showInLegend only
            // when the group label is non-empty. The map entry is removed and re-inserted around
            // the change, so it stays keyed by the updated state.
            if ((severityRV == null) && (compareValue == null)) {
                if (!"".equals(groupTimelineState.getLabel())) {
                    StateInfo groupStateInfo = stateInfoMap.get(groupTimelineState);
                    stateInfoMap.remove(groupTimelineState);
                    groupTimelineState.setVisibleInLegend(showInLegend);
                    stateInfoMap.put(groupTimelineState, groupStateInfo);

                }//if group level label is not empty
            }//if not using severity or compareOn


            // The label is evaluated per object; in object modes it also names that object's
            // series.
            String tlObjectLabel = evaluateRV(componentContext, chart, tlObjectLabelRV, TL_OBJECT_LABEL_PROPERTY,
                                              timeRange, String.class);
            String tlObjectDescription = evaluateRV(componentContext, chart, tlObjectDescriptionRV,
                                                    TL_OBJECT_DESCRIPTION_PROPERTY, timeRange, String.class);
            processTimelineObjectDataPoint(componentContext, chart, timelineDV, timeAxis, time, duration, usingDuration,
                                           tlObject, tlObjectLabel, tlObjectDescription, (severityRV != null), severity,
                                           (compareValueRV != null), compareValue, compareOn, severityStates,
                                           compareOnStates, groupTimelineState, stopState, oneSeries,
                                           timelineObjects.size(), timelineMetaData);

            // In object modes, each processed object closes its own series at once, labelled by
            // the object's label, and a new OneSeries is started; skipped objects add no series.
            if (tlObjectAsSeries) {
                oneSeries.setSeriesIndex(seriesIndex);
                seriesX.add(oneSeries.getX());
                seriesY.add(oneSeries.getY());
                seriesLabels.add(tlObjectLabel);
                timelineMetaData.addAll(oneSeries.getMeta());
                seriesIndex++;
                oneSeries = new OneSeries();
            }
        }//for each timeline object

        //fix duration at group level if needed
        StateInfo groupStateInfo = stateInfoMap.get(groupTimelineState);
        // Records this group's configured duration use on its state, for fillInGroupStates.
        if (groupStateInfo != null) {
            groupStateInfo.setDurationUsed(usingDuration);
        }

        //add series data and meta data to larger lists
        if (!(tlObjectAsSeries || stateAsSeries)) {
            // In group mode the whole group becomes one series labelled with the group label, even
            // when no object produced a point.
            oneSeries.setSeriesIndex(seriesIndex);
            seriesX.add(oneSeries.getX());
            seriesY.add(oneSeries.getY());
            seriesLabels.add(groupTimelineState.getLabel());
            timelineMetaData.addAll(oneSeries.getMeta());
            seriesIndex++;
        }

        return seriesIndex;
    }// processTimelineObjectsData

    /**
     * Turns one object into an interval from x1 to x2 on the state chosen by severity, compare-on
     * value or group. It writes the interval into the series as a start slot with that state and
     * an end slot with the stop state. An interval starting less than a second after the previous
     * end, or before it, is merged into the previous one; a start a full second or more before the
     * previous start is dropped. One TimelineMetaData is recorded per new interval, and the last
     * entry is updated when an interval is extended.
     */
    protected void processTimelineObjectDataPoint(final ComponentContext componentContext, final BaseChart chart,
                                                  final ChartDataView timelineDV, final JCAxis timeAxis, final Date x1,
                                                  final Number duration, final boolean durationUsed,
                                                  final DataObject tlObject, final String tlObjectLabel,
                                                  final String tlObjectDescription, final boolean severityUsed,
                                                  final Severity severity, final boolean compareOnUsed,
                                                  final Object compareValue, final ConfigDataObject compareOn,
                                                  final List<TimeLineState> severityStates,
                                                  final List<TimeLineState> compareOnStates,
                                                  final TimeLineState groupTimelineState, final TimeLineState stopState,
                                                  OneSeries oneSeries, final int numTimelineObjects,
                                                  final List<TimelineMetaData> timelineMetaData)
    {
        // The first point processed in this update sets the time base when the first data view was
        // reused; later points leave it alone.
        if (needsTimeBase) {
            timeAxis.setTimeBase(x1);
            needsTimeBase = false;
        }//if needs time base

        // create the end date point from duration, startTime, severity/compareOn
        Date x2;
        // Null or Integer 0 means a point-in-time marker, with x2 equal to x1.
        if ((duration == null) || (duration.equals(0))) {
            x2 = x1;
        }//if no duration is set
        else {
            Calendar tmpCal = Calendar.getInstance();
            tmpCal.setTime(x1);
            // Duration is in seconds and is floored to whole milliseconds, so 2.5 adds 2500 ms.
            // The int cast caps the added span at Integer.MAX_VALUE milliseconds, and a negative
            // duration moves x2 before x1.
            tmpCal.add(Calendar.MILLISECOND, (int) Math.floor(duration.doubleValue() * 1000.0));
            x2 = tmpCal.getTime();
        }//else if duration is set

        // pick the state for y1, and just append the stopState for y2
        TimeLineState y1;
        TimeLineState y2;

        if (severityUsed) {
            // Ignored severities were skipped earlier, so any severity reaching here has an entry
            // in severityMap.
            int severityIndex = severityMap.get(severity);
            y1 = severityStates.get(severityIndex);
            y2 = stopState;
        }//if severity
        else if (compareValue != null) {
            // A value not seen before, such as a non-enum value without a value list or a value
            // missing from the list, gets a new state with no label and a default style; its label
            // is filled in below.
            if (!compareOnMap.containsKey(compareValue)) {//need to add a new state
                DataStyle dataStyle = createCompareOnStyle(componentContext, chart, compareOn);

                // the compare on value wasn't created at rendering time,
                // so it will be assigned default style.
                JCChartStyle style = JCChartStyle.makeDefault(chart);

                TimeLineState compareOnTimelineState = new TimeLineState(timelineDV, null, style,
                                                                         showInLegend);

                //add to map and list so there is an index
                compareOnMap.put(compareValue, compareOnStates.size());
                compareOnStates.add(compareOnTimelineState);

                //add to info map
                stateInfoMap.put(compareOnTimelineState,
                                 new StateInfo(dataStyle, durationUsed, (stateAsSeries ? new OneSeries() : null),
                                               false));
            }//if new comparison value

            int compareIndex = compareOnMap.get(compareValue);
            y1 = compareOnStates.get(compareIndex);
            // The state info is removed before the state's legend flag, icon or label may change,
            // and put back afterward, so the map holds it under the changed state.
            StateInfo stateInfo = stateInfoMap.get(y1);
            stateInfoMap.remove(y1);
            // Only the first point for this value turns on its legend entry, sets the icon if no
            // image symbol is present yet, and settles the label.
            if (!stateInfo.hasData()) {
                componentContext.getContext().put(CURRENT_COMPARE_ON_VALUE_CONTEXT_KEY, compareValue);
                y1.setVisibleInLegend(showInLegend);

                //fill in icon if it was not already set
                if (compareOn.isSet(ICON_PROPERTY)
                    && !(y1.getChartStyle().getSymbolStyle().getCustomShape() instanceof ImageSymbol)
                    ) {
                    setIconOnStyle(componentContext, chart, compareOn, y1.getChartStyle());
                }//if icon is set

                //fill in label if it is configured or no label is set yet
                String compareLabel = null;
                if (compareOn.isSet(TL_OBJECT_COMPARE_ON_LABEL_PROPERTY)) {
                    compareLabel = evaluateRV(componentContext, chart, compareOn.get(TL_OBJECT_COMPARE_ON_LABEL_PROPERTY),
                                              TL_OBJECT_COMPARE_ON_LABEL_PROPERTY, timeRange, String.class);
                }
                else if (y1.getLabel() == null) {
                    compareLabel = compareValue.toString();
                }
                if (compareLabel != null) {
                    y1.setLabel(compareLabel);
                }
            }//if no data for this compare on value

            stateInfoMap.put(y1, stateInfo);
            y2 = stopState;
        }//if compareOn
        else {
            // In value mode, an object with neither a severity nor a compare value has no state
            // series to go in and is dropped.
            if (stateAsSeries) {
                return;
            }
            y1 = groupTimelineState;
            y2 = stopState;
        }

        // Find the appropriate series structure to use.

        StateInfo stateInfo = stateInfoMap.get(y1);
        // hasData is set even if the point is then dropped as out of order.
        stateInfo.setHasData(true);
        if (stateAsSeries) {
            // Value mode ignores the series passed in and appends to the state's own series.
            oneSeries = stateInfo.getSeries();
        }
        // The last two slots always hold the most recent interval's start and end, so pointIndex -
        // 2 is the previous start and pointIndex - 1 the previous end.
        int pointIndex = oneSeries.getPointIndex();
        int thisPointIndex = pointIndex;
        List<Date> oneSeriesX = oneSeries.getX();
        List<TimeLineState> oneSeriesY = oneSeries.getY();

        //if data is out of order drop it
        boolean extendPoint = false;
        if (pointIndex > 0) {
            long x1Time = x1.getTime();
            long prevX1Time = oneSeriesX.get(pointIndex - 2).getTime();//0 based
            // A start earlier than the previous start by a full second or more is dropped, with
            // one error logged per update; smaller backward steps are allowed through.
            if (x1Time < prevX1Time && (Math.abs(x1Time - prevX1Time) >= 1000)) {
                if (!warnedOutOfOrder){
                    LOG.error(LogUtils.addViewAndUserToMessage("Timeline objects are not in ascending order by " +
                            "start time. Some data has been dropped"));
                    warnedOutOfOrder = true;
                }//if not warned yet
                return;
            }//if out of order and more than 1 second off

            // A start less than a second after the previous end, or before it, reuses the end
            // slot. For example, take a previous severe interval from 10:00:00 to 10:00:05. A new
            // severe object from 10:00:05.5 to 10:00:08 replaces that end with 10:00:08. A
            // different state instead overwrites the end slot with 10:00:05.5 and its state, then
            // appends 10:00:08 with the stop state.
            if (x1Time - oneSeriesX.get(pointIndex - 1).getTime() < 1000) {
                //put x1 into last index since it differs by a second at most
                thisPointIndex = pointIndex - 1;
                // The same state as the previous start means one continuous interval.
                if (y1 == oneSeriesY.get(thisPointIndex - 1)) {//y1 is previous point
                    //just extend the duration by replacing point
                    if (x2.after(oneSeriesX.get(thisPointIndex))) {
                        oneSeriesX.set(thisPointIndex, x2);
                        oneSeriesY.set(thisPointIndex, y2);
                    }//if extended
                    else {
                        //fix x2 for use in metadata cause it didn't extend chart
                        x2 = oneSeriesX.get(thisPointIndex);
                    }//else it doesn't extend chart span so meta doesn't need to extend either
                    // Extending adds no slots, so the previous interval's metadata is updated
                    // instead of a new entry being made.
                    extendPoint = true;
                }//if extend
                else {
                    //point time changed by a second
                    oneSeriesX.set(thisPointIndex, x1);
                    oneSeriesY.set(thisPointIndex, y1);
                    oneSeriesX.add(x2);
                    oneSeriesY.add(y2);
                }//else do normal workflow
            }//if last point
            else {
                //onto a later point
                oneSeriesX.add(x1);
                oneSeriesY.add(y1);
                oneSeriesX.add(x2);
                oneSeriesY.add(y2);
            }//else later or off the end
        }//if there is any data
        else {
            //no data yet
            oneSeriesX.add(x1);
            oneSeriesY.add(y1);
            oneSeriesX.add(x2);
            oneSeriesY.add(y2);
        }

        //add metadata to series.getMeta()
        if (extendPoint) {
            //extended metadata along with chart
            List<TimelineMetaData> metaList = oneSeries.getMeta();
            // The last metadata entry belongs to the interval just extended, since every interval
            // that is not an extension appends one.
            TimelineMetaData meta = metaList.get(metaList.size() - 1);

            if (durationUsed && (duration != null)) {
                meta.setEndTime(x2);
                // Adds the whole-second part of this object's duration, so 5 plus 2.9 gives 7.
                meta.setDuration(meta.getDuration() + duration.intValue());
            }

            //do not want to fill in since compressed
            meta.setLabel("");
            meta.setDescription("");
        }//if we extended the the chart's point then update metadata too
        else {
            // create and fill in a new metadata value
            TimelineMetaData meta = new TimelineMetaData();

            // The point is the start slot: after a merge with a different state that is the old
            // end slot, pointIndex - 1; otherwise it is the new start slot at pointIndex.
            meta.setPoint(thisPointIndex);
            meta.setTimelineObject(tlObject);
            meta.setStartTime(x1);

            // End time and duration are recorded only when the group configures a duration or end
            // time; the stored duration is truncated to whole seconds.
            if (durationUsed && (duration != null)) {
                meta.setEndTime(x2);
                meta.setDuration(duration.intValue());
            }//if duration was set

            if (severityUsed) {
                meta.setSeverity(severity);
            }//if severity
            else if (compareOnUsed) {
                meta.setCompareValue(compareValue);
                meta.setCompareValueLabel(y1.getLabel());
            }
            // The group label is stored for every interval, including severity and compare-on
            // ones.
            meta.setGroupLabel(groupTimelineState.getLabel());
            meta.setLabel(tlObjectLabel);
            meta.setDescription(tlObjectDescription);

            // The series index is filled in later, by setSeriesIndex, when the series is added to
            // the output lists.
            oneSeries.getMeta().add(meta);
        }//else append new meta data
    }// processTimelineObjectDataPoint

    /**
     * Returns false when the object ends before rangeStart. With no duration (null or Integer 0)
     * the start itself must not be before rangeStart; otherwise start plus the duration in seconds
     * must reach it. For example, with rangeStart 10:00:00, a start of 09:59:00 with duration 90
     * ends at 10:00:30 and is kept, while duration 30 ends at 09:59:30 and is dropped. There is no
     * check against the range end.
     */
    protected boolean isDataInRange(final Date time, final Number duration, final Date rangeStart)
    {
        if ((duration == null) || duration.equals(0)) {
            if (rangeStart.after(time)) {
                return false;
            }//if before range start
        }//if no duration then only the start time is checked
        else {
            // Fractional milliseconds are truncated by the long cast.
            long timeAfterDuration = time.getTime() + (long) (duration.doubleValue() * 1000.0);
            if (rangeStart.getTime() > timeAfterDuration) {
                return false;
            }//if outside range
        }//else
        return true;
    }// isDataInRange

    /**
     * Applies the configured track position, then settings for the label mode. group, objectAxis
     * and value copy each series label to its track label, change the y axis annotation method and
     * keep tracks unmerged; none keeps tracks unmerged; objectChart merges tracks and uses a
     * different interval label mode. An automatic track position gets a default that depends on
     * the mode, and every mode gets label truncation and a maximum track height of 20.
     */
    protected void setTimelineFormat(final ChartDataView timelineDV)
    {
        JCTimeLineChartFormat timelineFormat = (JCTimeLineChartFormat) timelineDV.getChartFormat();

        //do trackPosition
        if (trackPosition == TimelineTrackPosition.top) {
            timelineFormat.setTrackPosition(1);
        }
        else if (trackPosition == TimelineTrackPosition.middle) {
            timelineFormat.setTrackPosition(0);
        }
        else if (trackPosition == TimelineTrackPosition.bottom) {
            timelineFormat.setTrackPosition(3);
        }

        if ((labelMode == TimelineLabelMode.group) || (labelMode == TimelineLabelMode.objectAxis) ||
            (labelMode == TimelineLabelMode.value)) {
            List<ChartDataViewSeries> seriesList = timelineDV.getSeries();
            for (ChartDataViewSeries series : seriesList) {
                // Runs after the data source is set, so the series exist and carry the labels from
                // processData.
                series.setTrackLabel(series.getLabel());
            }//for each series
            JCAxis yAxis = timelineDV.getYAxis();
            yAxis.setAnnotationMethod(3);

            timelineFormat.setIntervalLabelMode(0);
            timelineFormat.setMergeTracks(false);
            if (trackPosition == TimelineTrackPosition.automatic) {
                timelineFormat.setTrackPosition(0);
            }
        }//if each observation in its own series/track associated with an item on the axis
        else if (labelMode == TimelineLabelMode.none) {
            timelineFormat.setIntervalLabelMode(0);
            timelineFormat.setMergeTracks(false);
            if (trackPosition == TimelineTrackPosition.automatic) {
                timelineFormat.setTrackPosition(1);
            }
        }
        else if (labelMode == TimelineLabelMode.objectChart) {
            //setup for label over top of image
            timelineFormat.setIntervalLabelMode(1);
            timelineFormat.setMergeTracks(true);
            if (trackPosition == TimelineTrackPosition.automatic) {
                timelineFormat.setTrackPosition(1);
            }
        }

        //set track label layout options
        timelineFormat.setTruncateLabels(true);
        timelineFormat.setMaxTrackHeight(20);
    }// setTimelineFormat

    /**
     * none and notAvailable are always ignored; info and normal are ignored only when their show
     * flags are false.
     */
    protected boolean ignoreSeverity(final Severity sev)
    {
        return ((sev == Severity.info) && (!showInfoSeverity)) ||
               ((sev == Severity.normal) && (!showNormalSeverity)) ||
               (sev == Severity.none) || (sev == Severity.notAvailable);
    }// ignoreSeverity

    //
    // EarliestDateHandler methods
    //

    /**
     * This fetches the earliest value for the specified chart binding.
     * It fetches the bound timeline objects and
     * returns the earliest instance as a {@link Date}.
     * If there is no bound data it returns null.
     *
     * @param componentContext the {@link com.raldaro.wcf.core.component.ComponentContext} to pass through.
     * @param rootTarget       the target the bound data is evaluated against.
     * @param data             the {@link com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject} for which to fetch the earliest data value.
     *
     * @return a {@link java.util.Date} which is the earliest value for the specified chart binding.
     */
    @Override
    public Date getEarliestDate(final ComponentContext componentContext, final Object rootTarget,
                                final ConfigDataObject data)
    {

        if (data == null) {
            return null;
        }

        // Reads the groups directly from data rather than from the groups field, so it does not
        // depend on update having run.
        List<ConfigDataObject> bindings = data.getList(GROUPS_PROPERTY);
        if (bindings.isEmpty()) {
            return null;
        }

        Date earliestDate = null;

        for (ConfigDataObject binding : bindings) {
            if (binding == null) {
                continue;
            }
            List<?> timelineObjects =
                    evaluateRV(componentContext, rootTarget, binding, binding.getType(), TIMELINE_OBJECTS_PROPERTY,
                               timeRange, List.class);
            if (timelineObjects != null) {
                for (Object obj : timelineObjects) {
                    // Each element is cast to DataObject; null elements are skipped.
                    DataObject tlObject = (DataObject) obj;
                    if (tlObject == null) {
                        continue;
                    }
                    Date newEarliest = tlObject.getEarliestDate();
                    // Keeps the earliest non-null date across all groups; on a tie, the first one
                    // found stays.
                    if ((newEarliest != null) && ((earliestDate == null) || newEarliest.before(earliestDate))) {
                        earliestDate = newEarliest;
                    }
                }//for timelineObjects
            }//if not null
        }//for each binding

        return earliestDate;
    }// getEarliestDate

    /**
     * Mutable bookkeeping kept for each TimeLineState in stateInfoMap during one update.
     */
    public static class StateInfo
    {
        //TODO: hold minDate, maxDate, minCategory, maxCategory for label layout

        protected DataStyle dataStyle;
        protected boolean durationUsage;//if anything using this state uses duration
        protected OneSeries series;
        /**
         * Set once any point is mapped to the state; for compare-on states, the first such point
         * settles the legend flag, icon and label.
         */
        protected boolean hasData;

        public StateInfo()
        {
            // Default: no style, no duration, no series and no data yet.
            this(null, false, null, false);
        }

        public StateInfo(final DataStyle dataStyle, final boolean durationUsage, final OneSeries series,
                         final boolean hasData)
        {
            this.dataStyle = dataStyle;
            this.durationUsage = durationUsage;
            this.series = series;
            this.hasData = hasData;
        }

        public DataStyle getDataStyle()
        {
            return dataStyle;
        }

        public void setDataStyle(final DataStyle dataStyle)
        {
            this.dataStyle = dataStyle;
        }

        public boolean isDurationUsed()
        {
            return durationUsage;
        }

        public void setDurationUsed(final boolean durationUsage)
        {
            this.durationUsage = durationUsage;
        }

        public OneSeries getSeries()
        {
            return series;
        }

        public void setSeries(final OneSeries series)
        {
            this.series = series;
        }

        public boolean hasData()
        {
            return hasData;
        }

        public void setHasData(final boolean hasData)
        {
            this.hasData = hasData;
        }
    }//class StateInfo

    /**
     * Points for one chart series, as parallel date and state lists, plus the metadata for its
     * intervals; x and y are always added to and set together.
     */
    public static class OneSeries
    {
        protected List<Date> x;
        protected List<TimeLineState> y;
        protected List<TimelineMetaData> meta;

        public OneSeries()
        {
            x = new ArrayList<Date>();
            y = new ArrayList<TimeLineState>();
            meta = new ArrayList<TimelineMetaData>();
        }

        public List<Date> getX()
        {
            return x;
        }

        public List<TimeLineState> getY()
        {
            return y;
        }

        /**
         * Number of slots used, which is also the index the next added slot will get.
         */
        public int getPointIndex()
        {
            return x.size();
        }

        public List<TimelineMetaData> getMeta()
        {
            return meta;
        }

        /**
         * Stamps the final series index onto every metadata entry; it must be called when the
         * series is placed in the output lists, because entries are created before the series
         * position is known.
         */
        public void setSeriesIndex(final int index)
        {
            for (TimelineMetaData oneMeta : meta) {
                oneMeta.setSeriesIndex(index);
            }//for
        }// setSeriesIndex

    }//class OneSeries
}

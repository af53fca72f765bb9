package com.raldaro.wcf.components.chart;

import com.raldaro.wcf.components.chart.metadata.AnnotationMetaData;
import com.raldaro.wcf.components.chart.metadata.ChartMetaData;
import com.raldaro.wcf.components.chart.metadata.DataIndexMetaData;
import com.raldaro.wcf.components.chart.metadata.TimelineMetaData;
import com.raldaro.wcf.components.chart.util.NullFriendlyStack;
import com.raldaro.wcf.components.util.ReactionUtils;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.Background;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.DataException;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.component.ViewComponentContainer;
import com.raldaro.wcf.core.component.theme.Theme;
import com.raldaro.wcf.core.component.theme.ThemeObject;
import com.raldaro.wcf.core.context.ContextUtils;
import com.raldaro.wcf.core.module.Scrollbars;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.flow.NextPageReaction;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.module.flow.UpdateReaction;
import com.raldaro.wcf.core.module.flow.impl.NextPageReactionImpl;
import com.raldaro.wcf.core.module.flow.impl.UpdateReactionImpl;
import com.raldaro.wcf.core.module.sizing.ComponentSizing;
import com.raldaro.wcf.core.timerange.CustomTimeRange;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.datasupport.util.ConversionUtils;
import com.raldaro.wcf.jclass.chart.ChartDataView;
import com.raldaro.wcf.jclass.chart.JCAxis;
import com.raldaro.wcf.jclass.chart.JCAxisTitle;
import com.raldaro.wcf.jclass.chart.JCChartLabel;
import com.raldaro.wcf.jclass.chart.JCChartStyle;
import com.raldaro.wcf.jclass.chart.JCDataIndex;
import com.raldaro.wcf.jclass.chart.JCPickItem;
import com.raldaro.wcf.jclass.chart.property.PropertySaveFactory;
import com.raldaro.wcf.jclass.util.io.JCIOException;
import com.raldaro.wcf.jclass.util.legend.JCLegend;
import com.raldaro.wcf.jclass.util.legend.JCLegendItem;
import com.raldaro.wcf.jclass.util.property.PropertyPersistorModel;
import com.raldaro.wcf.jclass.util.property.PropertySaveModel;
import com.raldaro.wcf.jclass.util.property.xml.JCXMLStringPersistor;
import com.raldaro.wcf.portal.viewcomponents.AtomicViewComponent;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;
import com.raldaro.wcf.portal.viewcomponents.CoopLayoutContainer;
import com.raldaro.wcf.portal.viewcomponents.CoopLayoutManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class for atomic chart components.
 */
public abstract class AbstractChartComponent extends AtomicViewComponent implements ChartCoopLayoutComponent {

    /**
     * The logger for this class.
     */
    private static final Log LOG = LogFactory.getLog(AbstractChartComponent.class);

    /**
     * These GEN_CONTEXT values are suffixes. Actual context keys are built from the view and the
     * action, so each action has its own set.
     */
    public static final String GEN_CONTEXT_ANNOTATION_KEY = "selectedAnnotation";
    public static final String GEN_CONTEXT_ANNOTATION_TIME_KEY = "selectedAnnotationTime";
    public static final String GEN_CONTEXT_ANNOTATION_INDEX_KEY = "selectedAnnotationIndex";
    public static final String GEN_CONTEXT_ANNOTATION_ALPHA_INDEX_KEY = "selectedAnnotationAlphaIndex";
    public static final String GEN_CONTEXT_DATE_KEY = "selectedDate";
    public static final String GEN_CONTEXT_TIME_RANGE_KEY = "selectedTimeRange";
    public static final String GEN_CONTEXT_ZOOMED_TIME_RANGE_KEY = "zoomedTimeRange";
    public static final String GEN_CONTEXT_LEGEND_KEY = "legendData";
    public static final String GEN_CONTEXT_METRIC_KEY = "selectedMetric";
    public static final String GEN_CONTEXT_METRIC_NAME_KEY = "selectedMetricName";
    public static final String GEN_CONTEXT_METRIC_PARENT_KEY = "selectedMetricParent";
    public static final String GEN_CONTEXT_METRIC_VALUE_KEY = "selectedMetricValue";
    public static final String GEN_CONTEXT_POINT_Y_KEY = "selectedY";
    public static final String GEN_CONTEXT_TIMELINE_KEY = "selectedTimelineObject";
    public static final String SELECTED_SERIES_CHART_STYLE = "selectedStyle";

    // Generated Actions based on changing Actions from "dwell" and "selection"
    public static final String ACTION_SELECT_LEGEND = "legendSelection";
    public static final String ACTION_SELECT_VIEW = "viewSelection";
    public static final String ACTION_SELECT_ANNOTATION = "annotationSelection";
    public static final String ACTION_SELECT_TIMELINE = "timelineSelection";
    public static final String ACTION_DWELL_LEGEND = "legendDwell";
    public static final String ACTION_DWELL_VIEW = "viewDwell";
    public static final String ACTION_DWELL_ANNOTATION = "annotationDwell";
    public static final String ACTION_DWELL_TIMELINE = "timelineDwell";

    /**
     * This is the configuration property name. It has the same text as the selectedMetric context
     * suffix, but it is stored in the configuration, not the context.
     */
    public static final String SELECTED_METRIC_PROPERTY = "selectedMetric";

    private static final int PREFERRED_WIDTH = 500;
    private static final int PREFERRED_HEIGHT = 500;

    protected AbstractBaseChart chart;

    protected boolean externalLegend;

    protected String runtimeChartType;

    protected List<DataObject> hiddenMetrics;

    protected String lastStamp;
    protected String lastEncodeStamp;
    protected String lastLayoutStamp;

    /**
     * handleAction refuses to act while this is false.
     */
    protected boolean chartDrawn = false;


    protected CoopLayoutManager coopLayoutManager = null;
    protected boolean includedInCoopLayout = true;
    protected boolean notRendered = false;

    protected Calendar drawnTimestamp = null;

    /**
     * A flag that determines if the zoom controls are shown.
     */
    protected boolean showZoomControls = false;

    protected final NullFriendlyStack<List<Pair<Date, Date>>> timeRangeDimensionsStack = new NullFriendlyStack<>();

    /**A NullFriendlyStack for the time axes in the chart. Each stack entry 
     * contains a List of Pairs corresponding to the min/max of the time axes.*/
    protected final NullFriendlyStack<List<Pair<Date, Date>>> timeAxisDimensionsStack = new NullFriendlyStack<>();

    /**A List containing a NullFriendlyStack for all the y axes in the chart. Each stack entry 
     * contains a Pair containing the min/max of the y axis and the metric whose measurements are displayed on the y axis.*/
    protected final List<NullFriendlyStack<Pair<Pair<Double, Double>, DataObject>>> yAxesDimensionStacks = new ArrayList<>();

    protected List<String> metricSelectionActions;

    protected AbstractChartComponent( BaseViewComponent.Builder builder ) {
        super(builder);
        loadComponentProperties(false);
    }

    @Override
    protected void reloadViewConfiguration() {
        super.reloadViewConfiguration();
        loadComponentProperties(true);
    }

    protected void loadComponentProperties(boolean reload) {
        CoopLayoutContainer coopContainer = null;
        if (reload) {
            ViewComponentContainer container = getContainer();
            // Climb through enclosing view components. Stop at the first container with
            // cooperative layout switched on, or at one that does not inherit it.
            while (container instanceof ViewComponent) {
                if (container instanceof CoopLayoutContainer) {
                    CoopLayoutContainer base = (CoopLayoutContainer) container;
                    if (base.isCoopLayout()) {
                        base.checkComponentForCoopLayout(this, false, true, null);
                        coopContainer = base;
                        break;
                    } else if (!base.isInheritedCoopLayout()) {
                        break;
                    }
                }
                container = ((ViewComponent) container).getContainer();
            }
        }

        // getNewChart also runs from the constructor, before subclass field initializers, so
        // implementations must not rely on subclass fields.
        chart = getNewChart();

        determineCoopLayout();

        // The layout is rebuilt only after determineCoopLayout has set includedInCoopLayout, and
        // only on reload when a cooperative container was found.
        if (reload && isIncludedInCoopLayout()  && coopContainer != null) {
            coopContainer.initCoopLayout();
        }
    }

    protected void determineCoopLayout() {
        ConfigDataObject baseConfig = getConfiguration();
        if( baseConfig != null ) {
            // An explicit setting wins, then the type's default. With neither, the field keeps its
            // current value, which starts as true.
            if( baseConfig.isSet("cooperativeLayout")) {
                includedInCoopLayout = baseConfig.getBoolean("cooperativeLayout");
            } else {
                Object propDefault = baseConfig.getType().getProperty("cooperativeLayout").getDefault();
                if( propDefault != null ) {
                    includedInCoopLayout = (Boolean)propDefault;
                }
            }
        }
    }

    @Override
    protected void initComponentContext(@NotNull ComponentContext componentContext) {
        View view = getView();
        ConfigDataObject config = getConfiguration();
        AbstractBaseChart thisChart = getChart();

        // Clear a previously selected metric that is no longer among the configured metrics.
        String definedAction = getDefinedMetricSelectionAction();
        // With a metric selection action defined, the selected metric lives in the context. The
        // config property is then always cleared, and the context value is kept only if it is
        // still configured.
        if( definedAction != null ) {

            String metricKey = ContextUtils.getKeyForGeneratedContext(view, definedAction, GEN_CONTEXT_METRIC_KEY);
            if (metricKey != null) {
                Context context = componentContext.getContext();
                Object contextMetric = context.get(metricKey);
                if (contextMetric != null) {

                    // clear selectedMetric if it's no longer configured
                    List<DataObject> values = getConfiguredMetrics(componentContext);
                    // The base getConfiguredMetrics returns null, so without an override any
                    // selected metric is cleared.
                    if (values == null || values.isEmpty() || !values.contains(contextMetric)) {
                        context.put(metricKey, null);
                    }
                }
            }

            if( config.getType().hasProperty(SELECTED_METRIC_PROPERTY) )
                config.set(SELECTED_METRIC_PROPERTY, null);

        } else if( config.getType().hasProperty(SELECTED_METRIC_PROPERTY) ) {

            // if currently selected, it must be configured otherwise clear it.
            DataObject selectedMetric = (DataObject) config.get(SELECTED_METRIC_PROPERTY);
            if( selectedMetric != null ) {
                List<DataObject> values = getConfiguredMetrics(componentContext);
                if( values == null || values.isEmpty() || !values.contains(selectedMetric) ) {
                    config.set(SELECTED_METRIC_PROPERTY, null);
                }
            }

        }

        // Returns before externalLegend is recomputed when legend data is not mapped, so the
        // previous value is kept.
        String legendKey = view.getGeneratedContextMapping(GEN_CONTEXT_LEGEND_KEY, null);
        if (StringUtils.isEmpty(legendKey)) {
            return; // only needed when the legend data is mapped
        }
        externalLegend = false;
        Object o = config.get("legend");
        if (o instanceof ConfigDataObject) {
            ConfigDataObject cf = (ConfigDataObject) o;
            externalLegend = cf.getBoolean("external");
        }
        if (externalLegend) {
            // Has to happen this early to ensure legend when using legendData.
            componentContext.getContext().put(legendKey, thisChart);
        }
    }

    protected String getDefinedMetricSelectionAction() {
        List<String> selectionActions = metricSelectionActions;
        if (selectionActions != null) {
            // Returns the first action, in list order, that the view defines. Returns null if the
            // list is null or none is defined.
            for (String action: selectionActions) {
                if (isActionDefined(action)) {
                    return action;
                }
            }
        }

        return null;
    }

    protected List<DataObject> getConfiguredMetrics(ComponentContext componentContext) {
        return null;
    }

    @Override
    public boolean isDataAvailable(@NotNull ComponentContext componentContext) throws DataException {
        return isRequiredDataAvailable(componentContext);
    }

    @Override
    @Nullable
    public Scrollbars getScrollbars() {
        // Charts never show scrollbars
        return Scrollbars.hidden;
    }

    public String getRuntimeChartType() {
        return runtimeChartType;
    }

    public void setRuntimeChartType(String ct) {
        runtimeChartType = ct;
    }

    /**
     * Hides a metric by adding it to the hidden metrics list.
     * @param metric the metric to hide
     */
    public void hideMetric(DataObject metric) {
        ensureHiddenMetricsList();
        // Duplicates are allowed. One showMetric call removes only one occurrence.
        hiddenMetrics.add(metric);
    }

    /**
     * Hides the provided list of metrics.
     * @param metrics A list of DataObjects representing metrics to hide.
     */
    public void hideMetrics(@Nullable List<DataObject> metrics) {
        ensureHiddenMetricsList();
        if (metrics == null || metrics.isEmpty())
            return;

        hiddenMetrics.addAll(metrics);
    }

    /**
     * Shows a metric by removing it from the hidden metrics list.
     * @param metric the metric to show
     */
    public void showMetric(DataObject metric) {
        ensureHiddenMetricsList();
        hiddenMetrics.remove(metric);
    }

    /**
     * Shows a list of metrics by removing them from the hidden metrics list.
     * @param metrics A list of metrics to show.
     */
    public void showMetrics(@Nullable List<DataObject> metrics) {
        ensureHiddenMetricsList();
        if (metrics == null || metrics.isEmpty())
            return;

        // removeAll drops every occurrence of each listed metric.
        hiddenMetrics.removeAll(metrics);
    }

    /**
     * Gets the list of hidden metrics.
     * @return A list of hidden metrics.
     */
    @NotNull
    public List<DataObject> getHiddenMetrics() {
        ensureHiddenMetricsList();
        // Returns the live list, so callers' changes alter the hidden set.
        return hiddenMetrics;
    }

    /**
     * Resets the list of hidden metrics.
     */
    public void clearHiddenMetrics() {
        // Replaces the list instead of emptying it, so lists returned earlier are no longer
        // connected.
        hiddenMetrics = new ArrayList<>();
    }

    /**
     * Creates an empty list of hidden metrics if none exists yet.
     */
    private void ensureHiddenMetricsList() {
        if (hiddenMetrics == null) {
            hiddenMetrics = new ArrayList<>();
        }
    }

    /**
     * Checks to see if the specified metric is hidden.
     * @param metric The metric to check.
     * @return True if this metric is currently hidden; otherwise, false.
     */
    public boolean isMetricHidden(DataObject metric) {
        // Checks without creating the list.
        if(hiddenMetrics == null) {
            return false;
        }
        return hiddenMetrics.contains(metric);
    }

    /**
     * Calculates the Legend dimensions for a legend rendered outside the chart.
     *
     * @param  legendChart the chart for which we are calculating the Legend sizes
     */
    protected void calcExternalLegend(AbstractBaseChart legendChart) {
        JCLegend legend = legendChart.getLegend();
        // The legend is recalculated only while visible, so a hidden legend is briefly shown for
        // sizing and then hidden again.
        if (!legend.isVisible()) {
            legend.setVisible(true); // if off, prepare to turn on
            legend.recalc();
            legend.setVisible(false);// turn off again
        }

        legendChart.setExternalLegendReadyToRender(true);
    }

    /**
     * Returns the chart this component works with, creating it if necessary.
     *
     * @return  AbstractBaseChart that the Component will work with
     */
    public AbstractBaseChart getChart() {
        if( chart == null ) {
            chart = getNewChart();
        }
        return chart;
    }

    protected abstract AbstractBaseChart getNewChart();

    /**
     * Puts the chart back to one empty data view with fresh axes and no metadata, markers,
     * envelopes, thresholds, labels, time bounds or right-hand axis. It also marks the chart as
     * not drawn.
     */
    protected void clearChart( AbstractBaseChart renderChart ) {
        chartDrawn = false;

        // Replace the data views with a single empty one.
        List<ChartDataView> newDVList = new ArrayList<>();
        ChartDataView newDV = new ChartDataView();
        newDV.setParent(renderChart);
        newDV.setName("");
        newDVList.add(newDV);
        renderChart.setDataView(newDVList);

        // Reset the XAxis
        final JCAxis xaxis = renderChart.getChartArea().getXAxis(0);
        xaxis.setMaxAnnotationWidth(Integer.MAX_VALUE);
        xaxis.setPlacement(0);

        // Show the x axis annotations again.
        renderChart.setHideXAxisAnnotations(false);

        // Give the DV a fresh YAxis
        List<JCAxis> newYAxes = new ArrayList<>();
        final JCAxis newYAxis  = newDV.getYAxis();
        newYAxis.setTitle(new JCAxisTitle(""));

        // make sure the Annotations do not use up their allocated space
        newYAxis.setAnnotateToRange(false);

        newYAxis.setMaxIsDefault(true);
        newYAxis.setMinIsDefault(true);

        // Set the y axis placement to be affected by height of the x axis.
        newYAxis.setPlacementAxis(xaxis);
        newYAxis.setOrigin(0.0);
        newYAxes.add(newYAxis);
        renderChart.getChartArea().setYAxes(newYAxes);
        xaxis.setPlacementAxis(newYAxis);

        // Discard all the previous MetaData and Range Markers.
        renderChart.metaData.reset();

        // Relational Collections.
        renderChart.envelopeDVRelationMap.clear();
        renderChart.markerDIRelationMap.clear();

        // Envelopes
        renderChart.clearEnvelopes();

        // Intentional Blanks
        renderChart.clearIntentionallyBlankData();

        // Threshold
        renderChart.thresholdDVRelationMap.clear();
        renderChart.clearThresholds();

        renderChart.setSomeNullData(false);

        renderChart.setShowCustomizerDataProperties( false );

        //turn off start/end times
        renderChart.setTimeMin(null);
        renderChart.setTimeMax(null);

        //Remove all annotations
        renderChart.getChartLabelManager().removeAllChartLabels();

        // Remove any axis on the right
        if( renderChart.getPctYAxis() != null ) {
            renderChart.getChartArea().getYAxes().remove(renderChart.getPctYAxis());
            renderChart.setPctYAxis(null);
        }

        // All four regions get the same Integer.MAX_VALUE hint.
        renderChart.setLayoutHints(renderChart.getChartArea(), new Rectangle(Integer.MAX_VALUE,Integer.MAX_VALUE,Integer.MAX_VALUE,Integer.MAX_VALUE));
        renderChart.setLayoutHints(renderChart.getLegend(), new Rectangle(Integer.MAX_VALUE,Integer.MAX_VALUE,Integer.MAX_VALUE,Integer.MAX_VALUE));
        renderChart.setLayoutHints(renderChart.getHeader(), new Rectangle(Integer.MAX_VALUE,Integer.MAX_VALUE,Integer.MAX_VALUE,Integer.MAX_VALUE));
        renderChart.setLayoutHints(renderChart.getFooter(), new Rectangle(Integer.MAX_VALUE,Integer.MAX_VALUE,Integer.MAX_VALUE,Integer.MAX_VALUE));

        // reset the PlotArea for the chartArea.
        renderChart.getChartArea().getPlotArea().setLeftIsDefault(true);
        renderChart.getChartArea().getPlotArea().setRightIsDefault(true);
        renderChart.getChartArea().getPlotArea().setTopIsDefault(true);
        renderChart.getChartArea().getPlotArea().setBottomIsDefault(true);

    }

    protected void setChartSize(AbstractBaseChart renderChart) {
        int width = 0;
        int height = 0;

        ConfigDataObject config = getConfiguration();
        if( config != null ) {
            ComponentSizing sizing = (ComponentSizing)config.get("sizing");
            // When a configuration exists it must carry sizing. The assert only checks this when
            // assertions are enabled.
            assert sizing != null : "The value of sizing should not be null";
            width = sizing.getPreferredWidth();
            height = sizing.getPreferredHeight();
        }

        // Zero or negative sizes fall back to 500. Example: configured 0 by 300 gives 500 by 300.
        if (width <= 0)
            width = getPreferredWidth();
        if (height <= 0)
            height = getPreferredHeight();

        // saves the cost of a resetting this, all other things being equal
        if (renderChart.getSize().getWidth() != width || renderChart.getSize().getHeight() != height) {
            renderChart.setSize(new Dimension(width, height));
            renderChart.setPreferredSize(new Dimension(width, height));
        }
    }

    protected void initDefaults(AbstractBaseChart renderChart, ComponentContext renderContext) {
        renderChart.initDefaults(renderContext, getConfiguration());
        findChartBackground(renderChart, renderContext);
    }

    protected void findChartBackground( AbstractBaseChart renderChart, ComponentContext renderContext ) {
        // Try to get the background color from the CSS / theme
        Background viewBackground = getBackground( renderContext );
        // "if a color has been assigned explicitly, then the color is NOT null"
        if ( viewBackground != null && viewBackground.getColor() != null ) {
            chart.setRealBackgroundColor( viewBackground.getColor() );
        } else {
            // if a color has NOT been assigned explicitly, then the color IS null
            // walk up the tree looking for a color if null
            chart.setRealBackgroundColor(getEffectiveBackgroundColor(renderContext, null));
        }
    }

    /*
     * Apply the configuration to the given chart
     */
    protected void applyConfiguration( AbstractBaseChart renderChart, ComponentContext componentContext ) {
        ConfigDataObject config = getConfiguration();
        if( config != null ) {
            renderChart.setProperties(componentContext, config);
        }
    }

    protected void setAxesDimensions( AbstractBaseChart renderChart ) {
        if(renderChart.isZoomed()){
            // Set the min/max of the axes
            List<Pair<Date, Date>> timeAxisDimensions = timeAxisDimensionsStack.nonNullPeek();
            if (timeAxisDimensions != null) {
                for (int i = 0; i < timeAxisDimensions.size(); i++) {
                    Pair<Date, Date> pair = timeAxisDimensions.get(i);
                    JCAxis xAxis = chart.getChartArea().getXAxis(i);
                    xAxis.setMin(xAxis.dateToValue(pair.getFirst()));
                    xAxis.setMax(xAxis.dateToValue(pair.getSecond()));
                }
            }

            int yIndex = 0;
            // yIndex counts every stack, including those with nothing to peek, so the stack list
            // stays aligned with the chart's y axis indexes.
            for(NullFriendlyStack<Pair<Pair<Double, Double>, DataObject>> yAxesDimensionStack : yAxesDimensionStacks){
                Pair<Pair<Double, Double>, DataObject> yAxesDimensions = yAxesDimensionStack.nonNullPeek();
                if(yAxesDimensions != null){
                    Pair<Double, Double> pair = yAxesDimensions.getFirst();
                    JCAxis yAxis = chart.getChartArea().getYAxis(yIndex);
                    // The stored pair is applied reversed: its first value becomes the axis max
                    // and its second the min. Anything pushing onto yAxesDimensionStacks must
                    // follow this order.
                    yAxis.setMin(pair.getSecond());
                    yAxis.setMax(pair.getFirst());
                }
                yIndex++;
            }
        }
    }

    protected static TimeRange getWorkingTimeRange(ComponentContext componentContext, AbstractBaseChart chart, List<Pair<Date, Date>> timeDimensions) {
        // With no chart, the context range is returned unchanged.
        TimeRange workingTimeRange = componentContext.getTimeRange();
        if(chart != null) {
            if (chart.isZoomed() && timeDimensions != null) {
                // When zoomed, only the first time axis sets the working range, and timeDimensions
                // must not be empty. The granularity is kept from the context range.
                Pair<Date, Date> timePair = timeDimensions.get(0);
                workingTimeRange = new CustomTimeRange(timePair.getFirst(), timePair.getSecond(), workingTimeRange.getGranularity());
            } else if (chart.isAdjustTimeRange()) {
                // Only used when not zoomed. The context range is re-anchored on the context
                // timestamp.
                workingTimeRange = workingTimeRange.getInstanceForCharting(componentContext.getTimestamp());
            }
        }
        return workingTimeRange;
    }

    @Override
    @Nullable
    public Reaction handleAction( @NotNull ActionContext actionContext, @Nullable String action ) throws IOException  {
        AbstractBaseChart lookupChart = chart;
        if(  lookupChart == null ) {
            LOG.warn("No chart to perform action on!");
            return BREAK_FLOW;
        }
        // Actions are refused until a chart has been drawn. clearChart resets this flag.
        if( !chartDrawn ) {
            LOG.warn("Chart not yet drawn, can't perform action.");
            return BREAK_FLOW;
        }
        if( action == null ) {
            LOG.warn("No action specified!");
            return BREAK_FLOW;
        }
        // Besides the generic selection and dwell, only the generated legend, annotation, timeline
        // and view variants are accepted.
        if( ! ( action.equals("selection") || action.equals("dwell") ||
        		action.equals(ACTION_SELECT_LEGEND) || action.equals(ACTION_DWELL_LEGEND) ||
        		action.equals(ACTION_SELECT_ANNOTATION) || action.equals(ACTION_DWELL_ANNOTATION) ||
        		action.equals(ACTION_SELECT_TIMELINE) || action.equals(ACTION_DWELL_TIMELINE) ||
        		action.equals(ACTION_SELECT_VIEW) || action.equals(ACTION_DWELL_VIEW) ) ) {
            LOG.warn("Only selection, dwell and customize actions are supported!");
            return BREAK_FLOW;
        }

        Context thisContext = actionContext.getContext();

        // The zoomed range key is written before the action is dispatched, so view, annotation and
        // series actions all see it. Without a zoomed pair it gets the plain context range, so it
        // never keeps a stale zoom.
        if(chart.allowZooming()){
            //When the chart is zoomed, the date range displayed may differ from the default time range stored in the context.
            //If the date range of the chart differs from the default time range, store a custom time range in the context
            String zoomedTrKey = ContextUtils.getKeyForGeneratedContext(getView(), action, GEN_CONTEXT_ZOOMED_TIME_RANGE_KEY);
            //If the chart is zoomed, there should only be one entry in the timeAxisDimensionsStack containing Pairs of DataObjects
            Pair<Date, Date> timePair = null;
            List<Pair<Date, Date>> timePairList = timeAxisDimensionsStack.nonNullPeek();
            if(timePairList != null && !timePairList.isEmpty()){
                timePair = timePairList.get(0);
            }

            if(timePair != null) {
                CustomTimeRange zoomedTimeRange = new CustomTimeRange(timePair.getFirst(), timePair.getSecond(), actionContext.getTimeRange().getGranularity());
                thisContext.put(zoomedTrKey, zoomedTimeRange);
            } else {
                thisContext.put(zoomedTrKey, actionContext.getTimeRange());
            }
        }

        // View actions need no pick coordinates and return their reaction directly.
        if(action.equals(ACTION_SELECT_VIEW) || action.equals(ACTION_DWELL_VIEW)) {
            //generate a viewSelection context and perform the reaction
            return getReaction(action);
        } else {
            String[] pickStrings = new String[2];
            pickStrings[0] = actionContext.getParameter("x");
            pickStrings[1] = actionContext.getParameter("y");

            int pickX = 0;
            if( pickStrings.length >= 1 ) {
                pickX = Integer.parseInt(pickStrings[0]);
            }
            int pickY = 0;
            if( pickStrings.length >= 2 ) {
                pickY = Integer.parseInt(pickStrings[1]);
            }

            // Only chart labels count as annotation hits. Any other pick breaks the flow.
            if(action.equals(ACTION_SELECT_ANNOTATION) || action.equals(ACTION_DWELL_ANNOTATION)) {
                JCPickItem pickItem = lookupChart.pickItem(new Point(pickX, pickY), null, 16, 1);
                //Accept labels from all annotation types.
                JCChartLabel selectedChartLabel = null;
                if (pickItem != null) {
                    Object pickItemItem = pickItem.getItem();
                    if (pickItemItem instanceof JCChartLabel) {
                        selectedChartLabel = (JCChartLabel) pickItemItem;
                    }
                }
                if( selectedChartLabel != null ) {
                    AnnotationMetaData annoMetaData = lookupChart.getMetaData().getChartLabelToAnnotationMap().get(selectedChartLabel);
                    String annoKey = ContextUtils.getKeyForGeneratedContext(getView(), action, GEN_CONTEXT_ANNOTATION_KEY);
                    DataObject annoObject = annoMetaData.getAnnotation();
                    if (annoObject != null) {
                        thisContext.put(annoKey, annoObject);
                    } else {
                        thisContext.put(annoKey, null);
                    }

                    thisContext.put(ContextUtils.getKeyForGeneratedContext(getView(), action, GEN_CONTEXT_ANNOTATION_TIME_KEY), annoMetaData.getTime());
                    thisContext.put(ContextUtils.getKeyForGeneratedContext(getView(), action, GEN_CONTEXT_ANNOTATION_INDEX_KEY), annoMetaData.getIndex());
                    thisContext.put(ContextUtils.getKeyForGeneratedContext(getView(), action, GEN_CONTEXT_ANNOTATION_ALPHA_INDEX_KEY), annoMetaData.getAlphaIndex());
                } else {
                    return BREAK_FLOW;
                }
            } else {
                JCPickItem pickItem = lookupChart.pickItem(new Point(pickX, pickY), null,  2, "plot".equals(chart.getEffectiveChartType()) ? 2 : 1);
                // A point, or it may be null

                JCDataIndex dataIndex = null;
                if (pickItem != null) {
                    Object pickItemItem = pickItem.getItem();
                    if( pickItemItem instanceof JCDataIndex ) {
                        // Series picks are redirected from a proxy plot to its real series. Legend
                        // picks use the data index stored on the legend item as is.
                        dataIndex = confirmDataIndexViaMetaData((JCDataIndex)pickItemItem, lookupChart);
                    } else if (pickItemItem instanceof JCLegendItem) {
                        JCLegendItem legendItem = (JCLegendItem)pickItemItem;
                        if (legendItem.itemInfo instanceof JCDataIndex)
                            dataIndex = (JCDataIndex)legendItem.itemInfo;
                    }
                }
                if( dataIndex != null ) {
                    ChartDataView dataView = dataIndex.getDataView();
                    if( dataView == null ) {
                        return BREAK_FLOW;
                    } else if (dataView.getChartType() == ChartDataView.TIMELINE) {
                        // Look for actions associated with Timeline object

                        if( action.equals("selection") || action.equals("dwell")) {
                            TimelineMetaData tlMetaData = lookupChart.getMetaData().getTimelineDataMap().get(dataIndex);
                            if(tlMetaData != null) {
                                String realAction = action;
                                if( action.equals("selection") ) {
                                    realAction = ACTION_SELECT_TIMELINE;
                                } else if( action.equals("dwell") ) {
                                    realAction = ACTION_DWELL_TIMELINE;
                                }
                                Reaction reaction = getReaction(realAction);
                                if( reaction != null ) {
                                    String tlKey = ContextUtils.getKeyForGeneratedContext(getView(), realAction, GEN_CONTEXT_TIMELINE_KEY);
                                    DataObject tlObject = tlMetaData.getTimelineObject();
                                    thisContext.put(tlKey, tlObject);
                                    putSelectedTimeRangeInContext(thisContext, realAction, createSelectedTimeRange(tlMetaData.getStartTime(), tlMetaData.getEndTime()));
                                    return getReaction(realAction);
                                }
                            }
                        }
                    } else {
                        // Annotation and timeline actions landing on an ordinary series stop here.
                        if( !(action.equals("selection") || action.equals("dwell")
                                || action.equals(ACTION_SELECT_LEGEND) || action.equals(ACTION_DWELL_LEGEND)) ) {
                            return BREAK_FLOW;
                        }
                        Reaction metricReaction = handleMetricDrilldown(action, thisContext, lookupChart, dataIndex, pickX, pickY);
                        if (metricReaction != null)
                            return metricReaction;
                    }
                }
                // Anything that did not produce a metric or timeline reaction breaks the flow.
                return BREAK_FLOW;
            }
        }

        // Only the annotation path reaches this point.
        return getReaction(action);
    }

    public JCDataIndex confirmDataIndexViaMetaData( JCDataIndex dataIndex, AbstractBaseChart lookupChart ) {
        // if proxy plot, try to go to real plot
        DataIndexMetaData dimd = lookupDataIndexMetaData( lookupChart, dataIndex.getDataView(), dataIndex.getSeriesIndex(), false);
        if( dimd != null && dimd.proxy ) {
            // proxyPlot retrieved, now going to it and getting the real series
            int oldDistance = dataIndex.getDistance();
            dataIndex = new JCDataIndex(dimd.dv, dimd.series, dimd.seriesIndex, dataIndex.getPoint() );
            dataIndex.setDistance( oldDistance );
        }
        return dataIndex;
    }

    protected Reaction handleMetricDrilldown(String action, Context thisContext, AbstractBaseChart lookupChart, JCDataIndex dataIndex, int pickX, int pickY) {
        int seriesIndex = dataIndex.getSeriesIndex();
        ChartDataView dataView = dataIndex.getDataView();
        int point = dataIndex.getPoint(); // point or -1

        boolean defaultDrilldown = false;
        boolean autoSelectOnly = false;
        Reaction reaction = getReaction(action);

        if (action.equals("selection") || action.equals(ACTION_SELECT_LEGEND)) {
            if (reaction == null) {
                if (isUsingAutoDrilldown(action, lookupChart)) {
                    NextPageReaction npr = new NextPageReactionImpl();
                    String reactionViewId;
                    // Auto drilldown casts to TimePlot, so it must only be enabled on charts that
                    // are TimePlot instances.
                    if ( ((TimePlot)lookupChart).isMultiParent() ) {
                        reactionViewId = "system:wcf_foglight_metrics20analysis.1";
                    } else {
                        reactionViewId = "system:wcf_foglight_metrics20analysis.1";
                    }
                    npr.setViewId(reactionViewId);
                    reaction = npr;
                    defaultDrilldown = true;
                } else if (lookupChart.isSelection()) {
                    // no selection reaction is mapped, but the user selected a metric to display
                    autoSelectOnly = true;
                    UpdateReaction update = new UpdateReactionImpl();
                    update.setKeepTimestamp( true);
                    reaction = update;
                } else {
                    return reaction; //returns null
                }
            }
        } else  {
            // Dwell, or legend dwell, with no mapped reaction does nothing and returns null.
            if (reaction == null) {
                return reaction;
            }
        }

        // Lookup metric data
        DataIndexMetaData dimd = lookupDataIndexMetaData( lookupChart, dataView, seriesIndex, true);
        // follow any proxyplots.

        DataObject metricObject = null;
        DataObject metricValue = null;
        TimeRange selectedTimeRange = null;
        if( dimd != null ) {
            metricObject = dimd.dataObject;

            // Retrieve the metric trend data value, too (if available)
            if( metricObject != null && point >= 0 ) {
                SpecificTimeRange specificTimeRange = lookupChart.getSpecificTimeRange();
                List<?> metricHistory = (List<?>) metricObject.get("history", specificTimeRange);

                if( metricHistory != null ) {
                    // When using the High Low style we have measures for high and low values while we only
                    // have 1 time. So when the number of measures is twice the number of times we adjust
                    // the point to show that difference.
                    if( dimd.series.maxYIndex() == metricHistory.size() * 2 )
                        point = point / 2;

                    // A point past the end of the history falls back to the last entry instead of
                    // failing; an empty history would still fail here.
                    if( point < metricHistory.size() ) {
                        metricValue = (DataObject) metricHistory.get( point );
                    } else {
                        metricValue = (DataObject) metricHistory.get( metricHistory.size() - 1 );
                    }
                }

                // create the selected time range if we have the data
                if( metricValue != null ) {
                    selectedTimeRange = createSelectedTimeRange(ConversionUtils.convertToDate( metricValue.get( "startTime", specificTimeRange )), ConversionUtils.convertToDate(metricValue.get( "endTime", specificTimeRange )));
                }
            }
        }

        // construct the reaction context
        if (!autoSelectOnly) {
            putMetricDataInContext(getView(), metricObject, dimd, action, dataView, seriesIndex, thisContext, defaultDrilldown);

            // if point has a data value (charted nulls are ignored here)
            String dateKey = ContextUtils.getKeyForGeneratedContext(getView(), action, GEN_CONTEXT_DATE_KEY);
            String yKey = ContextUtils.getKeyForGeneratedContext(getView(), action, GEN_CONTEXT_POINT_Y_KEY);
            // A negative point means no data point was picked, for example a legend item. The date
            // and y keys are then cleared so earlier values are not reused.
            if( point >= 0 ) {
                String metricValueKey = ContextUtils.getKeyForGeneratedContext(getView(), action, GEN_CONTEXT_METRIC_VALUE_KEY);
                thisContext.put(metricValueKey, metricValue);
                putSelectedTimeRangeInContext(thisContext, action, selectedTimeRange);

                // convert mouse x location to time and convert mouse y to y-axis data value
                int relPickX = pickX-lookupChart.getChartArea().getX();
                int relPickY = pickY-lookupChart.getChartArea().getY();
                double xdata = dataView.getXAxis().toData( relPickX );
                Calendar calcCal = new GregorianCalendar();
                calcCal.setTime( dataView.getXAxis().getTimeBase() );
                // xdata is the number of seconds after the axis time base. The int cast truncates
                // toward zero, so 90.7 adds 90 seconds.
                calcCal.add( Calendar.SECOND, (int)xdata  ); // rounded down to the nearest second
                thisContext.put(dateKey, calcCal.getTime());
                double ydata = dataView.getYAxis().toData( relPickY );
                thisContext.put(yKey, ydata);
            } else {
                // Reset the selected date and y value to prevent stale ones from being used.
                thisContext.put(dateKey, null);
                thisContext.put(yKey, null);
            }
        }

        // construct the configuration
        if( autoSelectOnly || defaultDrilldown ) {
            // Both the update-only selection and the automatic drilldown change the configured
            // selected metric; a mapped reaction does not.
            putSelectedMetricDataInConfiguration(getConfiguration(), metricObject, selectedTimeRange);
        }

        // The automatic drilldown reaction needs its context checked before it is followed.
        if (defaultDrilldown) {
            // Validation may replace or cancel the drilldown reaction, so its result is returned
            // instead of the original.
            reaction = ReactionUtils.validateContextForReaction(reaction, thisContext, null);
        }
        return reaction;
    }

    protected void putMetricDataInContext(View view, DataObject metricObject, DataIndexMetaData meta, String action, ChartDataView dataView, int seriesIndex, Context thisContext, boolean defaultDrilldown) {
        // Store the parent of the selected series metric.
        DataObject hostObject = null;
        if( meta != null ) {
            // The parent is always written, even when null, so a previous selection's parent is
            // replaced.
            hostObject = meta.dataParent;
        }
        String metricParentKey = ContextUtils.getKeyForGeneratedContext(view, action, GEN_CONTEXT_METRIC_PARENT_KEY);
        thisContext.put(metricParentKey, hostObject);
        // the automatic drilldown also expects the parent under "selectedParent"
        if (defaultDrilldown)
            thisContext.put("selectedParent", hostObject);

        // Store the containment property name of the series metric.
        String metricNameKey = ContextUtils.getKeyForGeneratedContext(view, action, GEN_CONTEXT_METRIC_NAME_KEY);
        if( metricObject != null ) {
            Property containment = metricObject.getContainmentProperty();
            if( containment != null ) {
                String selectedMetricName = containment.getName();

                thisContext.put(metricNameKey, selectedMetricName);
            }
        } else {
            // make sure we will "clear out" the stuff.
            thisContext.put(metricNameKey, null);
        }

        String metricKey = ContextUtils.getKeyForGeneratedContext(view, action, GEN_CONTEXT_METRIC_KEY);
        thisContext.put(metricKey, metricObject);

        // The automatic drilldown receives the metric as a one-element "selectedMetrics" list,
        // even when the metric is null.
        if (defaultDrilldown) {
            List<DataObject> selectedMetrics = new ArrayList<>();
            selectedMetrics.add(metricObject);
            thisContext.put("selectedMetrics", selectedMetrics);
        }

        // Add the details of the JCChartStyle for the metric that was clicked to context as an XML string, so that we
        // keep our particular graph coloring when going to the metrics drilldown.
        JCChartStyle style = dataView.getChartStyle(seriesIndex);
        // The style key is not scoped by action, so every drilldown overwrites it. It holds null
        // when the series has no style.
        String chartStyleKey = SELECTED_SERIES_CHART_STYLE;
        thisContext.put(chartStyleKey, styleToXML( style ));
    }

    protected void putSelectedTimeRangeInContext(Context thisContext, String action, TimeRange selectedTimeRange) {
        String trKey = ContextUtils.getKeyForGeneratedContext(getView(), action, GEN_CONTEXT_TIME_RANGE_KEY);
        thisContext.put(trKey, selectedTimeRange);
    }

    // create the selected time range if we have the data
    protected TimeRange createSelectedTimeRange( Date start, Date end ) {
        if( end != null && start != null ) {
            // The granularity is the full span in milliseconds, so the range is one bucket.
            // Example: 10:00:00 to 10:05:00 gives 300000. Returns null when either end is null.
            long gran = end.getTime() - start.getTime();
            return new CustomTimeRange( start, end, gran );
        }
        return null;
    }

    protected void putSelectedMetricDataInConfiguration(ConfigDataObject config, DataObject metricObject, TimeRange timeRange) {
        // set the clicked-on metric as the selected metric in the configuration
        if( config.getType().hasProperty(SELECTED_METRIC_PROPERTY) )
            config.set(SELECTED_METRIC_PROPERTY, metricObject);
    }

    protected DataIndexMetaData lookupDataIndexMetaData(AbstractBaseChart lookupChart, ChartDataView dataView, int seriesIndex, boolean followProxy) {
        ChartMetaData metaData = lookupChart.getMetaData();
        Map<ChartDataView, List<DataIndexMetaData>> dataIndexMap = metaData.getSeriesDataIndexMap();

        List<DataIndexMetaData> metaDataList = dataIndexMap.get(dataView);
        DataIndexMetaData meta = null;
        // Out-of-range or negative series indexes give null instead of an exception.
        if( metaDataList != null && seriesIndex >= 0 && metaDataList.size() > seriesIndex ) {
            meta = metaDataList.get(seriesIndex);

            // if proxy plot, try to go to real plot
            if( meta != null && followProxy && meta.proxy ) {
                // proxyPlot retrieved, now going to it and getting the real series
                metaDataList = dataIndexMap.get(meta.dv);
                if( metaDataList != null && meta.seriesIndex >= 0 && metaDataList.size() > meta.seriesIndex ) {
                    meta = metaDataList.get(meta.seriesIndex);
                }
            }
        }
        return meta;
    }

    /**
     * Subclasses are free to override this. The result is only consulted for selection actions
     * that have no reaction defined.
     */
    protected boolean isUsingAutoDrilldown(String action, AbstractBaseChart ch) {
        return ch.isUsingAutoDrilldown();
    }

    protected int getPreferredWidth() {
        return PREFERRED_WIDTH;
    }

    protected int getPreferredHeight() {
        return PREFERRED_HEIGHT;
    }

    @Override
    @Nullable
    public Date getEarliestDate( @NotNull ComponentContext componentContext ) {
        if( chart != null ) {
            return chart.calcEarliestDate( componentContext, getConfiguration() );
        }
        return super.getEarliestDate(componentContext);
    }

    protected Color getEffectiveBackgroundColor(ComponentContext renderContext, Color forceColor) {
        // the real background might be on an enclosing component
        Background bg = getEffectiveBackground(renderContext);
        // Enclosing backgrounds come first, then the theme's component-content style. forceColor
        // is used only when the theme has no background color, and the result may be null.
        if ( bg != null && bg.getColor() != null ) {
            return bg.getColor();
        } else {
            // else we return the background color provided by the theme
            Theme theme = renderContext.getTheme();
            ThemeObject themeObject = theme.get( "/theme/public/style[@name=\"component-content\"]" );
            assert themeObject != null : "Missing style: component-content";
            Color chartBackground = themeObject.getColor( "background-color" );

            if (chartBackground == null)
                chartBackground = forceColor;

            return chartBackground;
        }
    }

    @Override
    public boolean needsMargins() {
        return false;
    }

    /**
     * Retrieves the zoom dimension stacks of the y axes.
     *
     * @return A {@link List} with one stack per y axis; each entry holds the min/max of the axis and its metric.
     */
    public List<NullFriendlyStack<Pair<Pair<Double, Double>, DataObject>>> getYAxesZoomDimensions() {
        return yAxesDimensionStacks;
    }

    @Override
    public void markNotRenderedInCoopLayout( boolean notRenderedInCoopLayout) {
        // Ignored for components that are not in cooperative layout.
        if ( isIncludedInCoopLayout() ) {
            notRendered = notRenderedInCoopLayout;
            CoopLayoutManager clm = getCoopLayoutManager();
            if( clm != null ) {
                clm.checkComponentExempt( this );
            }
        }
    }

    @Override
    public boolean isIncludedInCoopLayout() {
        return includedInCoopLayout;
    }

    @Override
    public boolean isExempt() {
        // A zoomed chart is exempt from cooperative layout. This assumes the chart exists.
        return notRendered || chart.isZoomed();
    }

    @Override
    public String getCoopComponentType() {
        return "AbstractChartComponent";
    }

    @Override
    public CoopLayoutManager createCoopLayoutManager() {
        return new ChartCoopLayoutManager();
    }

    @Override
    public void setCoopLayoutManager( CoopLayoutManager manager ) {
        coopLayoutManager = manager;

    }

    @Override
    public CoopLayoutManager getCoopLayoutManager() {
        return coopLayoutManager;
    }

    @Override
    public boolean hasCommonLegend() {
        return false;
    }

    @Override
    public List<JCChartStyle> getCommonStyles() {
        return null;
    }

    protected String styleToXML( JCChartStyle style ) {
        if( style == null ) return null;
        StringBuffer sb = new StringBuffer(256);
        PropertyPersistorModel ppm = new JCXMLStringPersistor(sb, style);
        ppm.setPrintErrors(true);
        // Only properties that differ from a default JCChartStyle are saved.
        PropertySaveModel saver = PropertySaveFactory.makeSaver(style, new JCChartStyle(), PropertySaveFactory.getPackage(), ppm.getSubDirectory(), ppm.getType());
        if (saver != null)
        {
            try
            {
                // Save errors are logged, and whatever XML was written before the failure is still
                // returned.
                saver.saveProperties(ppm, "styles.", 0);
            }
            catch (JCIOException e)
            {
                LOG.error("Cannot save properties", e);
            }
        }
        return sb.toString();
    }

    /**
     * Attempts to find the DataObject metrics associated with the specified metric IDs from any series in the current chart.
     * @param metricIDs An array of metric IDs to find in the current chart.
     * @return A List of DataObjects for all metric IDs found in the chart.
     */
    @NotNull
    protected List<DataObject> findMetricsFromIDs(String[] metricIDs) {
        List<DataObject> metrics = new ArrayList<>();

        if (metricIDs == null || metricIDs.length <= 0)
            return metrics;

        AbstractBaseChart ch = getChart();

        // Gets the series metadata of every DataView
        Map<ChartDataView, List<DataIndexMetaData>> dvMap = ch.getMetaData().getSeriesDataIndexMap();

        // Check the DataViews for a metric with the same ID and add it to the metrics array
        for(String metricId : metricIDs) {
            DataObject metric = null;
            // For each ID, the first series found with that unique id is used. IDs that are not
            // found are skipped, and repeated IDs add the metric again. The result follows the
            // order of metricIDs.
            for (List<DataIndexMetaData> diList : dvMap.values()) {
                for (DataIndexMetaData di : diList) {
                    if (di != null && di.dataObject != null && di.dataObject.getUniqueId().equals(metricId)) {
                        metric = di.dataObject;
                        break;
                    }
                }
                if (metric != null) {
                    metrics.add(metric);
                    break;
                }
            }
        }
        return metrics;
    }

}

/*
 * Base class for view components that show the severity state of one bound metric or configured
 * value, together with a scaled reading. refreshConfig rebuilds shared per-render state from the
 * configuration and the bound metric: severity, current value, maximum, baselines, unit, renderer,
 * and the label and value data points. The getters, URL builders, ratio and speed methods and
 * loadThresholds then read that state. handleAction turns selection and dwell actions into a
 * configured metric reaction, a configured action reaction, an automatic drilldown popup, or
 * BREAK_FLOW. initConfig reads the display options at construction and on each configuration
 * reload, and subclasses supply the component id and size that make up the image paths.
 */
package com.raldaro.wcf.components.severity;

import com.raldaro.wcf.components.portal.wrapper.MetricsWrapper;
import com.raldaro.wcf.components.renderer.basic.RendererUtils;
import com.raldaro.wcf.components.util.MetricPlus;
import com.raldaro.wcf.components.util.MetricUtils;
import com.raldaro.wcf.components.util.ReactionUtils;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.DataException;
import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.component.LogUtils;
import com.raldaro.wcf.core.component.NullRenderer;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.component.UserAgent;
import com.raldaro.wcf.core.component.info.AbstractComponentCustomLogic;
import com.raldaro.wcf.core.data.DataObjectUtils;
import com.raldaro.wcf.core.module.ComponentEntity;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigTypeRegistry;
import com.raldaro.wcf.core.module.flow.PopupReaction;
import com.raldaro.wcf.core.module.flow.PopupType;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.module.flow.impl.PopupReactionImpl;
import com.raldaro.wcf.core.module.renderer.RenderConfigImpl;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.runtimevalue.datapoint.SimpleDataPoint;
import com.raldaro.wcf.core.module.runtimevalue.impl.StringDataPoint;
import com.raldaro.wcf.core.renderers.BaseNumberRenderer;
import com.raldaro.wcf.core.renderers.NumberUnitRenderer;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.core.util.severity.Severity;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.datasupport.util.ConversionUtils;
import com.raldaro.wcf.portal.viewcomponents.AtomicViewComponent;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Most getters depend on refreshConfig having run first. Before it, id and severity are null and
 * the numeric bounds hold 0 rather than the unset marker.
 */
public abstract class AbstractSeverityComponent extends AtomicViewComponent {
    private static final Log LOG = LogFactory.getLog(AbstractSeverityComponent.class);

    public static final String  AUTO_DRILLDOWN_PROPERTY_NAME = "automaticDrilldown";
    public static final String  LABEL_PROPERTY_NAME = "label";
    public static final String  METRIC_PROPERTY_NAME = "metric";
    public static final String  METRIC_OPTIONS_PROPERTY_NAME = "metricOptions";
    public static final String  METRIC_LABEL_LEVELS_PROPERTY_NAME = "metricLabelLevels";
    public static final String  METRIC_PARENT_LABEL_LEVELS_PROPERTY_NAME = "parentLabelLevels";
    public static final String  SEVERITY_PROPERTY_NAME = "severity";
    public static final String  VALUE_PROPERTY_NAME = "value";
    public static final String  SHOW_LABEL_PROPERTY_NAME = "showLabel";
    public static final String  SHOW_UNIT_PROPERTY_NAME = "showUnit";
    public static final String  SIG_DIGITS_PROPERTY_NAME = "significantDigits";
    public static final String  USE_PRECISION_PROPERTY_NAME = "usePrecision";
    public static final String  DISABLE_PULSE_ON_FATAL = "disablePulseOnFatal";

    public static final String  ROOT_SEVERITY_NAMESPACE = "component.wcf.severity";

    /**
     * These string codes are returned by getCurrentSpeed and are ordered from stopped to fastest.
     */
    public static final String  SPEED_STOP = "0";
    public static final String  SPEED_LOW = "1";
    public static final String  SPEED_NORMAL = "2";
    public static final String  SPEED_HIGH = "3";

    /**
     * NaN marks a bound as unset, so it must be tested with isUnset or Double.isNaN, because NaN
     * == NaN is false.
     */
    public static final double  UNSET_VALUE = Double.NaN;

    /**
     * The id and size are fetched from the subclass on every refresh and become part of the image
     * paths.
     */
    private String          id;
    private String          size;
    private Number          currentValue;
    /**
     * The scale maximum is used by getRatio, getCurrentSpeed and the label formatting, and it
     * stays UNSET_VALUE when no source of a maximum applies.
     */
    private double          maxValue;
    private double          baselineMin;
    private double          baselineMax;
    private Severity        severity;
    private DataRenderer    renderer;
    private DataObject      metric;
    private DataObject      metricParent;
    private DataPoint       labelDP;
    /**
     * This field is non-null only for a non-numeric configured result or for the null-renderer
     * placeholder. When it is set, getValue returns it instead of formatting currentValue.
     */
    private DataPoint       valueDP;
    private boolean         autoDrilldown;
    private boolean         showLabel;
    private boolean         showUnit;
    private boolean         usePrecision;
    private int             sigDigits;
    private DataObject      unit;
    /**
     * This flag is the inverse of the user's disablePulseOnFatal option, and together with fatal
     * severity it makes isPulsing true.
     */
    private boolean         doPulseOnFatal;

    protected AbstractSeverityComponent(BaseViewComponent.Builder builder) {
        super(builder);
        // The display options are read here so they exist before refreshConfig runs, and
        // reloadViewConfiguration repeats this step.
        initConfig();
    }

    protected abstract String getComponentId();

    protected abstract String getComponentSize();

    public String getStyle() {
        return "";
    }

    @Override
    public boolean isDataAvailable(@NotNull ComponentContext componentContext) throws DataException {
        // Either a value binding or a metric binding counts as data, and neither binding is
        // evaluated here.
        return getConfiguration().isSet(VALUE_PROPERTY_NAME) || getConfiguration().isSet(METRIC_PROPERTY_NAME);
    }

    @Override
    @Nullable
    public Reaction handleAction(@NotNull ActionContext actionContext, @Nullable String action) throws IOException {
        // The action must not be null, because the equals calls below would throw otherwise.
        assert(action != null);

        Reaction metricsReaction = null;
        String metricsActionName = null;

        // Only selection and dwell have metric-specific reactions; any other action goes straight
        // to the generic reaction lookup.
        if (action.equals("selection")) {
            metricsActionName = "metricSelection";
        } else if (action.equals("dwell")) {
            metricsActionName = "metricDwell";
        }

        if (metricsActionName != null) {
            metricsReaction = getReaction(metricsActionName);
        }

        // A configured metric reaction wins. The metric and its parent are put into the action
        // context, each also as a one-element list, before the reaction is returned.
        if (metricsReaction != null) {
            List<DataObject> outMetrics = new ArrayList<DataObject>();
            outMetrics.add(metric);
            List<DataObject> outParents = new ArrayList<DataObject>();
            outParents.add(metricParent);
            MetricsWrapper.putMetricActionDataInContext(actionContext, metricsActionName, getView(),
                metric, metricParent, outMetrics, outParents);
            return metricsReaction;
        }

        Reaction reaction = getReaction(action);

        // Automatic drilldown applies only when no reaction is configured for the action.
        // Selection opens a temporary popup and any other action opens a dwell popup, both on the
        // same view.
        if (reaction == null && isUsingAutoDrilldown()) {
            PopupReaction ppr = new PopupReactionImpl();
            if (action.equals("selection")) {
                ppr.setViewId("system:wcf_foglight_metrics20analysis.23");
                ppr.setPopupType(PopupType.temporary);
            } else {
                ppr.setViewId("system:wcf_foglight_metrics20analysis.23");
                ppr.setPopupType(PopupType.dwell);
            }

            // The metric and its parent are put into the action's context, and the popup reaction
            // is passed with that context and a second view id through
            // ReactionUtils.validateContextForReaction, whose result becomes the reaction.
            Context thisContext = actionContext.getContext();
            thisContext.put("metric", metric);
            thisContext.put("parent", metricParent);
            reaction = ReactionUtils.validateContextForReaction(ppr, thisContext, "system:wcf_common.26");
        }

        // BREAK_FLOW fills every remaining case, so this method never returns null.
        if (reaction == null) {
            reaction = BREAK_FLOW;
        }

        return reaction;
    }

    @Override
    public void reloadViewConfiguration() {
        // The superclass reload runs first so that initConfig reads the reloaded configuration.
        super.reloadViewConfiguration();
        initConfig();
    }

    private void initConfig() {
        ConfigDataObject config = getConfiguration();
        showLabel = config.getBoolean(SHOW_LABEL_PROPERTY_NAME);
        showUnit = config.getBoolean(SHOW_UNIT_PROPERTY_NAME);
        autoDrilldown = config.getBoolean(AUTO_DRILLDOWN_PROPERTY_NAME);
        usePrecision = config.getBoolean(USE_PRECISION_PROPERTY_NAME);
        // The usePrecision and sigDigits values feed every renderer built in refreshConfig and in
        // renderNumberWithUnits.
        sigDigits = config.getInt(SIG_DIGITS_PROPERTY_NAME);
    }

    public void refreshConfig(ComponentContext componentContext, boolean ie7) throws RuntimeValueException {
        id = getComponentId();
        size = getComponentSize();

        // Each derived field is reset first so that values from an earlier refresh cannot survive
        // once the metric or value is missing.
        severity = Severity.none;
        currentValue = null;
        maxValue = UNSET_VALUE;
        baselineMin = UNSET_VALUE;
        baselineMax = UNSET_VALUE;
        metricParent = null;
        labelDP = null;
        valueDP = null;

        ConfigDataObject config = getConfiguration();
        SpecificTimeRange timeRange = TimeRangeUtils.getSpecificTimeRange(componentContext);
        CustomSettings settings = CustomSettings.getUserSettings(componentContext.getUserModuleName());
        // The option must be present as a Boolean, because the cast and the unboxing fail
        // otherwise.
        doPulseOnFatal = !(Boolean)settings.getOptions().get(DISABLE_PULSE_ON_FATAL);
        DataPoint dp = PropertyAccessor.getDataPoint(componentContext, config, METRIC_PROPERTY_NAME);
        // The metric is null when nothing is bound, but the unit is still taken from the data
        // point's results.
        metric = (DataObject)dp.getRealValue(componentContext);
        unit = dp.getResultsUnit(componentContext);
        renderer = null;

        // A unit-aware renderer is used when a unit exists and a plain number renderer otherwise.
        // The error is logged only when a metric is actually bound but has no unit.
        if (unit != null) {
            renderer = RendererUtils.ensureNumberUnitRenderer(null, dp.getResultsProperty(-1), unit, usePrecision, sigDigits);
        } else {
            renderer = BaseNumberRenderer.getInstance(null, dp.getResultsProperty(-1), usePrecision, sigDigits);
            if (metric != null) {
                LOG.error(LogUtils.addViewAndUserToMessage("Bound metric does not have a unit"));
            }
        }

        // The calibrated maximum is held back because later it overrides both the period max and
        // the unit's upper bound.
        Double calibratedMax = null;

        if (metric != null) {
            ConfigDataObject optionsConfig = (ConfigDataObject) config.get(METRIC_OPTIONS_PROPERTY_NAME);
            metricParent = MetricUtils.getParentFromMetricWithOption(metric, optionsConfig);

            // The period max is the first candidate for the maximum. The current sample then
            // supplies the severity, the average as the value, and baselines that stay NaN when
            // absent.
            DataObject period = (DataObject) metric.get("period", timeRange);
            if (period != null) {
                maxValue = ConversionUtils.convertToDouble(period.get("max", timeRange));
            }

            // getMetricValueSource is the hook subclasses can override to read another sample than
            // "current", and loadThresholds uses the same hook.
            DataObject current = getMetricValueSource(metric, timeRange);

            if (current != null) {
                severity = Severity.getSeverity(current, componentContext);
                currentValue = (Number)current.get("average", timeRange);

                Object bMin = current.get("baselineMin", timeRange);
                if (bMin != null) {                    
                    baselineMin = ConversionUtils.convertToDouble(bMin);
                }

                Object bMax = current.get("baselineMax", timeRange);
                if (bMax != null) {                    
                    baselineMax = ConversionUtils.convertToDouble(bMax);
                }
            }

            Object cMax = metric.get("calibratedMax", timeRange);
            if (cMax != null) {
                calibratedMax = ConversionUtils.convertToDouble(cMax);
            }

            // The metric label becomes the default label and is replaced later only by a usable
            // label property.
            MetricPlus mp = getMetricPlus(componentContext, metric, dp, config);
            labelDP = new SimpleDataPoint(mp.getMetricLabel());
        }

        // A configured value overrides the metric's average. A numeric result replaces
        // currentValue, and the unit too if it has one, then rebuilds the renderer and clears
        // valueDP so the number is formatted. A null result is cleared, while any other result is
        // kept in valueDP and shown as it is.
        if (config.isSet(VALUE_PROPERTY_NAME)) {
            valueDP = PropertyAccessor.getDataPoint(componentContext, config, VALUE_PROPERTY_NAME);
            Object obj = valueDP.getValue(componentContext);
            if (obj instanceof Number) {
                currentValue = (Number)obj;
                DataObject tmp_unit = valueDP.getResultsUnit(componentContext);
                if (tmp_unit != null) {
                    unit = tmp_unit;
                }
                if (unit != null) {
                    renderer = RendererUtils.ensureNumberUnitRenderer(null, valueDP.getResultsProperty(-1), unit, usePrecision, sigDigits);
                } else {
                    renderer = BaseNumberRenderer.getInstance(null, valueDP.getResultsProperty(-1), usePrecision, sigDigits);
                }

                valueDP = null;
            } else if (obj == null) {
                valueDP = null;
            }
        }

        // When there is neither a number nor a data point to display, the null renderer's text
        // becomes the value so the component still shows something.
        if (currentValue == null && valueDP == null) {
            NullRenderer nr = getNullRenderer(componentContext, true);
            valueDP = new StringDataPoint(nr.getRenderedText(componentContext, null), null);
        }

        // The maximum is chosen in this order: calibratedMax, then the unit's upperBound, then the
        // period max. The upperBound property read below overrides all three.
        if (calibratedMax != null) {
            maxValue = calibratedMax;
        } else if (unit != null) {
            Number max = DataObjectUtils.getBoundValue(unit, "upperBound", timeRange);
            if (max != null) {
                maxValue = max.doubleValue();
            }
        }

        // A known maximum is raised to at least the current value and then to at least zero. For
        // example, max 80 with value 120 gives 120, and max -5 with value -10 gives 0. An unset
        // maximum stays NaN.
        if (!isUnset(maxValue)) {
            maxValue = Math.max(getCurrentValue().doubleValue(), maxValue);
            maxValue = Math.max(0, maxValue);
        }

        // A configured upperBound replaces the computed maximum without being clamped to the
        // current value.
        if (config.isSet("upperBound")) {
            Number upperValue = PropertyAccessor.getNumber(componentContext, config, "upperBound");
            if (upperValue != null) {
                maxValue = upperValue.doubleValue();
            }
        }

        // An explicit severity property overrides the metric's severity, and a property that is
        // set but null forces none.
        if (config.isSet(SEVERITY_PROPERTY_NAME)) {
            Object severityState = config.get(SEVERITY_PROPERTY_NAME);
            if (severityState != null) {
                severity = Severity.computeSeverity(severityState, componentContext);
            } else {
                severity = Severity.none;
            }
        }

        // The label property is used only when it evaluates without an exception to a non-null
        // value. Otherwise the metric label stays, or an empty data point is created, so getLabel
        // never returns null.
        dp = PropertyAccessor.getDataPoint(componentContext, getConfiguration(), LABEL_PROPERTY_NAME);
        if (dp.getException() == null && !dp.isNull()) {
            labelDP = dp;
        } else if (labelDP == null) {
            labelDP = new SimpleDataPoint(null);
        }
    }

    protected DataObject getMetricValueSource(DataObject sourceMetric, SpecificTimeRange timeRange) {
        return (DataObject) sourceMetric.get("current", timeRange);
    }

    private static boolean isUnset(double val) {
        return Double.isNaN(val);
    }

    /**
     * The result is true when the value data point evaluates to null, or when there is neither a
     * data point nor a number.
     */
    public boolean isNullValued() {
        return ((valueDP != null && valueDP.isNull()) || (valueDP == null && currentValue == null));
    }

    /**
     * An empty list is returned when there is no metric, no current sample or no thresholds.
     * Thresholds without a state are skipped, and either bound may be null when it is absent.
     */
    protected List<MetricThreshold> loadThresholds(ComponentContext componentContext) throws RuntimeValueException {
        SpecificTimeRange timeRange = TimeRangeUtils.getSpecificTimeRange(componentContext);
        List<MetricThreshold> thresholdBounds = new ArrayList<MetricThreshold>();

        if (metric == null) {
            return thresholdBounds;
        }

        DataObject current = getMetricValueSource(metric, timeRange);
        if (current == null) {
            return thresholdBounds;
        }

        List<DataObject> thresholds = (List<DataObject>)current.get("thresholds", timeRange);

        if (thresholds == null || thresholds.isEmpty()) {
            return thresholdBounds;
        }

        for (DataObject threshold : thresholds) {
            DataObject state = (DataObject)threshold.get("state", timeRange);

            Severity sv = Severity.stateToSeverity(state, componentContext);

            Double lb = null;
            Double ub = null;

            if (state != null) {
                DataObject lower = (DataObject) threshold.get("lowerBound", timeRange);
                if (lower != null) {
                    lb = ConversionUtils.convertToDouble(lower.get("value", timeRange));
                    // Ensure threshold declarations are within the range of a double.
                    if (lb < -Double.MAX_VALUE || lb.isInfinite()) {
                        // An infinite lower bound is replaced by 0, which is the value getMinValue
                        // reports.
                        lb = 0.0;
                    }
                }

                DataObject upper = (DataObject) threshold.get("upperBound", timeRange);
                if (upper != null) {
                    ub = ConversionUtils.convertToDouble(upper.get("value", timeRange));
                    // Ensure threshold declarations are within the range of a double.
                    if (ub > Double.MAX_VALUE || ub.isInfinite()) {
                        // An infinite upper bound is replaced by maxValue, so refreshConfig must
                        // run first, and the result can still be NaN when no maximum was found.
                        ub = maxValue;
                    }
                }

                MetricThreshold mt = new MetricThreshold(sv, lb, ub);
                thresholdBounds.add(mt);
            }
        }
        return thresholdBounds;
    }

    protected String getUnitGroupName() {
        // The result is the unit's type name, or null when there is no unit.
        return unit == null? null : unit.getType().getName();
    }

    /**
     * The URL is built from the context path, the theme URL for the component id, /images/, the
     * style, the severity name and the size, followed by an extension. For example, an empty
     * style, fatal severity and size s give .../images/fatal followed by s and the extension.
     */
    public String getImageURL(RenderContext renderContext) {
        StringBuilder url = new StringBuilder(256);
        url.append(renderContext.getContextPath()).append(renderContext.getTheme().getRequestUrl(id));
        url.append("/images/").append(getStyle()).append(severity.name()).append(size);
        UserAgent ua = renderContext.getUserAgent();
        // Pulsing images on the ie7 and ie8 CSS levels use .gif, and every other case takes the
        // user agent's own image extension.
        if (isPulsing() && (ua.getCssLevel() == UserAgent.CssLevel.ie7 || ua.getCssLevel() == UserAgent.CssLevel.ie8)) {
            url.append(".gif");
        } else {
            url.append(ua.getImageExt());
        }
        return url.toString();
    }

    /**
     * PDF output uses a WCFTHEME: path with the same name pattern and always .png, so it never
     * selects a pulsing image.
     */
    public String getThemeURL(RenderPDFContext pdfContext) {
        StringBuilder url = new StringBuilder(256);
        url.append("WCFTHEME:/component").append("/").append(id).append("/images/");
        url.append(getStyle()).append(severity.name()).append(size);
        url.append(".png");
        return url.toString();
    }

    public boolean isUsingAutoDrilldown() {
        return autoDrilldown;
    }

    public boolean showLabel() {
        return showLabel;
    }

    @NotNull
    public DataPoint getLabel(@NotNull ComponentContext componentContext) {
        return labelDP;
    }

    @NotNull
    public DataPoint getValue(@NotNull ComponentContext componentContext) {
        if (valueDP != null) {
            return valueDP;
        }
        // Without a display data point, the current value (0 when missing) is formatted against
        // maxValue, with units when showUnit is set.
        return getScaledValue(componentContext, getCurrentValue().doubleValue(), false, showUnit);
    }

    @NotNull
    public DataPoint getScaledValue(@NotNull ComponentContext componentContext, @NotNull Number value, boolean boundsValue, boolean units) {
        // The renderer, unit and maxValue come from the last refresh, and boundsValue and units
        // are passed through to RendererUtils unchanged.
        String valString = RendererUtils.getRenderedValueLabel(componentContext, value, renderer, true, unit, units, true, maxValue, boundsValue);
        return new SimpleDataPoint(valString);
    }

    @NotNull
    public DataPoint getScaledUnitLabel(@NotNull ComponentContext componentContext) {
        String unitLabel = "";

        // No unit label is produced while the maximum is unset; otherwise the maximum itself is
        // rendered with units to produce the label.
        if (!Double.isNaN(maxValue)) {
            unitLabel = RendererUtils.getRenderedValueLabel(componentContext, maxValue, renderer, false, unit, true, true, maxValue, false);
        }

        return new SimpleDataPoint(unitLabel);
    }

    @NotNull
    protected String renderNumberWithUnits(@NotNull ComponentContext componentContext, @NotNull Number number, DataObject valueUnits) {
        // A new NumberUnitRenderer is built for the supplied units instead of reusing the
        // refreshed renderer, and unit rendering is forced on.
        DataRenderer nur = NumberUnitRenderer.getInstance(null, null, valueUnits, usePrecision, sigDigits);
        RenderConfig rc = new RenderConfigImpl();
        rc.renderUnit(true);
        return nur.getRenderedText(componentContext, number, rc);
    }

    @Nullable
    public DataObject getUnit() {
        return unit;
    }

    public DataObject getMetric() {
        return metric;
    }

    @NotNull
    public Number getCurrentValue() {
        // A missing value reads as integer 0, so callers can always call doubleValue on the
        // result.
        return (currentValue != null ? currentValue : Integer.valueOf(0));
    }

    public boolean isHistoryAvailable() {
        return (metric != null);
    }

    public double getMaxValue() {
        return maxValue;
    }

    public double getMinValue() {
        // The scale always starts at 0.
        return 0;
    }

    /**
     * Gets the baseline minimum value, if applicable.  This will be an unset
     * value if no baseline minimum has been set or if the component is not
     * configured against a metric.
     *
     * @see #isUnset(double)
     * @return the current baseline minimum
     */
    public double getBaselineMin() {
        return baselineMin;
    }

    /**
     * Gets the baseline maximum value, if applicable.  This will be an unset
     * value if no baseline maximum has been set or if the component is not
     * configured against a metric.
     *
     * @see #isUnset(double)
     * @return the current baseline maximum
     */
    public double getBaselineMax() {
        return baselineMax;
    }

    /**
     * Values at or below zero stop the animation, and an unset maximum gives normal speed;
     * otherwise the value-to-max fraction picks the speed. For example, 50 of 100 gives 0.5, which
     * is normal, and 70 of 100 gives 0.7, which is high. A zero maximum with a positive value
     * divides to Infinity and gives high.
     */
    public String getCurrentSpeed() {
        double curr = getCurrentValue().doubleValue();
        if (curr <= 0.0) {
            return SPEED_STOP;
        }

        if (Double.isNaN(maxValue)) {
            return SPEED_NORMAL;
        }

        double valueFraction = curr / maxValue;
        if (valueFraction < 0.33)
            return SPEED_LOW;

        if (valueFraction < 0.66)
            return SPEED_NORMAL;

        return SPEED_HIGH;
    }

    public Severity getSeverity() {
        return severity;
    }

    public String getAlt(ComponentContext componentContext) {
        if (severity != Severity.none) {
            // The localized severity name is shown, or the maximum as text when there is no
            // severity, and that text reads NaN when the maximum is unset.
            return severity.getLocalizedName(componentContext.getLocale());
        }

        return String.valueOf(maxValue);
    }

    public boolean isShowUnit() {
        return showUnit;
    }

    public boolean isPulsing() {
        return doPulseOnFatal && Severity.fatal == getSeverity();
    }

    /**
     * The result is the rounded percentage of value to max, so 30 of 120 gives 25. A positive
     * value with no positive maximum, including NaN, which fails the > 0 test, gives 50, and a
     * value that is not positive gives 0.
     */
    public int getRatio() {
        double cValue = getCurrentValue().doubleValue();
        if (cValue > 0 && getMaxValue() > 0) {
            return ((int)Math.round(cValue / getMaxValue() * 100));
        } else if (cValue > 0) {
            return 50;
        }

        return 0;
    }

    @Override
    @NotNull
    public String getTitleText(@NotNull ComponentContext componentContext) {
        // The metric binding is evaluated afresh instead of reading the refreshed fields, so this
        // works before refreshConfig. The parent label is preferred, and the superclass title is
        // used when that label is empty or evaluation fails.
        try {
            ConfigDataObject config = getConfiguration();

            DataPoint mdp = PropertyAccessor.getDataPoint(componentContext, config, METRIC_PROPERTY_NAME);
            DataObject m = (DataObject)mdp.getRealValue(componentContext);

            MetricPlus mp = getMetricPlus(componentContext, m, mdp, config);

            String title = mp.getParentLabel();

            return StringUtils.isNotEmpty(title) ? title : super.getTitleText(componentContext);
        } catch (RuntimeValueException rve) {
            LOG.error("Error occurred while processing severity component config", rve);
            return super.getTitleText(componentContext);
        }
    }

    /**
     * The optional label-level settings are read from the metric options, and MetricUtils fills a
     * new MetricPlus for the metric using the data point's number renderer and the context's time
     * range.
     */
    public static MetricPlus getMetricPlus(ComponentContext componentContext, DataObject metric, DataPoint metricDataPoint, ConfigDataObject config) {
        ConfigDataObject optionsConfig = (ConfigDataObject) config.get(METRIC_OPTIONS_PROPERTY_NAME);
        String metricLabelLevels = null;
        String parentLabelLevels = null;

        if (optionsConfig != null) {
            metricLabelLevels = ConversionUtils.convertToString(optionsConfig.get(METRIC_LABEL_LEVELS_PROPERTY_NAME));
            parentLabelLevels = ConversionUtils.convertToString(optionsConfig.get(METRIC_PARENT_LABEL_LEVELS_PROPERTY_NAME));
        }
        MetricPlus mp = new MetricPlus();
        SpecificTimeRange timeRange = TimeRangeUtils.getSpecificTimeRange(componentContext);
        MetricUtils.populateMetricPlusForMetric(componentContext, mp, metric, metricDataPoint.getMetricNumberRenderer(componentContext, null), metricDataPoint, null, null, null, null, metricLabelLevels, parentLabelLevels, timeRange);
        return mp;
    }

    /**
     * Helper class meant to wrap values specifying Severity thresholds for
     * metrics.
     *
     * Note that these should be immutable and only accessible.
     */
    public static class MetricThreshold {
        private Severity severity;
        private Double lowerBound;
        private Double upperBound;

        /**
         * Either bound may be null when the threshold declares none.
         */
        public MetricThreshold(@NotNull Severity sev, @Nullable Double lb, @Nullable Double ub) {
            this.severity = sev;
            this.lowerBound = lb;
            this.upperBound = ub;
        }

        public Severity getSeverity() {
            return severity;
        }

        public Double getLowerBound() {
            return lowerBound;
        }

        public Double getUpperBound() {
            return upperBound;
        }
    }

    /**
     * A localized error is reported when neither a metric nor a value is set, which is the same
     * check isDataAvailable makes.
     */
    public static class SeverityComponentCustomLogic extends AbstractComponentCustomLogic {
        private static final I18n I18N = ConfigTypeRegistry.getI18N(ROOT_SEVERITY_NAMESPACE);

        public void validate(@NotNull ComponentEntity componentEntity, @NotNull List<String> errors, @NotNull ComponentContext componentContext, @NotNull ContextKeyMetaDataProvider provider) {
            Locale locale = componentContext.getLocale();
            ConfigDataObject config = componentEntity.getConfiguration();
            if (!(config.isSet(METRIC_PROPERTY_NAME) || config.isSet(VALUE_PROPERTY_NAME))) {
                errors.add(I18N.getString(locale, "metricOrValueMustBeSet"));
            }
        }
    }
}

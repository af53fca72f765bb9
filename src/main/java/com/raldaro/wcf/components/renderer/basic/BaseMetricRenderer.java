/*
 * Provides the shared base for renderers that draw a single metric as plain text, HTML, AJAX or
 * PDF. Configuration is read once in setPropertiesFromTreeConfigRoot into instance fields. Each
 * render entry point then builds a RendererEvaluator with flags for which extras to compute, plus
 * a handler for that output form. The evaluator resolves the metric runtime value into a label, a
 * severity, a current value and optionally a max, thresholds and a baseline. It then hands itself
 * to the handler, which calls back into the subclass's generate method, or into an error renderer
 * when the runtime value cannot be evaluated.
 */
package com.raldaro.wcf.components.renderer.basic;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.component.ErrorRenderer;
import com.raldaro.wcf.core.component.NullRenderer;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.data.DataObjectUtils;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.renderer.RendererManager;
import com.raldaro.wcf.core.module.renderer.RendersNumberRelativeToMax;
import com.raldaro.wcf.core.module.renderer.RendersUnits;
import com.raldaro.wcf.core.module.renderer.UnitRenderer;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.renderers.BaseRenderer;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.core.util.severity.Severity;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.datasupport.util.ConversionUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A base class for building metric renderers.
 */
public abstract class BaseMetricRenderer extends BaseRenderer implements RendersUnits, RendersNumberRelativeToMax
{
    /**
     * Keys looked up on the tree config root in setPropertiesFromTreeConfigRoot; SEVERITY_PROPERTY
     * is also read by the evaluator from the renderer's config.
     */
    private static final String BAR_ONLY_PROPERTY = "barOnly";
    private static final String METRIC_PROPERTY = "metric";
    protected static final String SEVERITY_PROPERTY = "severity";
    protected static final String SIG_DIGITS_PROPERTY = "significantDigits";
    protected static final String USE_PRECISION_PROPERTY = "usePrecision";
    protected static final String TABLE_MODE_PROPERTY = "table-render-mode";
    protected static final String SHOW_UNITS_PROPERTY = "showUnitsWhenScaled";

    /**
     * Each renderer owns its UnitRenderer; clone replaces it with a copy so that setUnit on a
     * clone leaves the original's unit untouched.
     */
    protected UnitRenderer unitRenderer = new UnitRenderer();

    protected boolean barOnly;
    protected boolean usePrecision;
    protected int sigDigits;
    /**
     * Runtime value resolved on each render into a DataPoint whose real value is expected to be
     * the metric DataObject.
     */
    protected RuntimeValue metricRV;

    protected boolean cooperativeTableRender;
    protected boolean showScaledUnits;
    /**
     * Derived, not read directly: units are shown outside cooperative table mode, or inside it
     * only when showScaledUnits is set.
     */
    protected boolean showUnits;

    protected static final String EMS = "mmmmmmm";

    @Override
    protected void setPropertiesFromTreeConfigRoot(@NotNull ComponentContext componentContext, @NotNull ConfigDataObject rootConfig)
    {
        // The base class reads its own properties first; the fields below are then layered on top.
        super.setPropertiesFromTreeConfigRoot(componentContext, rootConfig);

        barOnly = rootConfig.getBoolean(BAR_ONLY_PROPERTY);
        usePrecision = rootConfig.getBoolean(USE_PRECISION_PROPERTY);
        sigDigits = rootConfig.getInt(SIG_DIGITS_PROPERTY);
        metricRV = (RuntimeValue)rootConfig.get(METRIC_PROPERTY);

        String tableRenderMode = rootConfig.getEnumValue(TABLE_MODE_PROPERTY);
        // Only the exact enum value "cooperative" turns this on; a null or any other value leaves
        // it false.
        cooperativeTableRender = "cooperative".equals(tableRenderMode);
        showScaledUnits = rootConfig.getBoolean(SHOW_UNITS_PROPERTY);
        // Worked cases: cooperative with showScaledUnits false gives false; cooperative with it
        // true gives true; any other mode gives true whatever showScaledUnits is.
        showUnits = !cooperativeTableRender || showScaledUnits;
    }

    @Override
    public boolean needsMaxValue()
    {
        // Follows the table render mode read from config and nothing else.
        return cooperativeTableRender;
    }

    @Override
    public boolean rendersOwnTooltip(@NotNull ComponentContext componentContext)
    {
        return true;
    }

    /**
     * Determines if the specific severity is pulsing for the given user.
     * 
     * @param componentContext Given component context
     * @param severity Given severity
     * @return Return true if the severity should be pulsing, otherwise false.
     */
    protected static boolean isPulsing(@NotNull ComponentContext componentContext, @NotNull Severity severity)
    {
        // Options come from the settings of the current user's module, so two users can see
        // different pulsing for the same severity.
        CustomSettings settings = CustomSettings.getUserSettings(componentContext.getUserModuleName());
        // True only when the "disablePulseOnFatal" option is false and the severity is fatal;
        // every other severity returns false whatever the option holds.
        return !(Boolean)settings.getOptions().get("disablePulseOnFatal") && Severity.fatal == severity;
    }

    /**
     * Builds the thresholds string to pass to the renderer
     * @param mtList list of the metric thresholds
     * @return thresholds string.
     */
    @NotNull
    protected static String buildThresholdsString(@NotNull List<MetricThreshold> mtList)
    {
        StringBuilder sb = new StringBuilder(256);
        boolean first = true;
        // Joins each threshold's toString with ", ", so one fatal threshold from 10.0 upward gives
        // " [10.0, null, 'fatal']"; an empty list gives "".
        for(MetricThreshold mt : mtList)
        {
            if(!first)
            {
                sb.append(", ");
            }
            else
            {
                first = false;
            }
            sb.append(mt.toString());
        }
        return sb.toString();
    }

    @NotNull
    protected String getRenderedTextImpl(@NotNull ComponentContext componentContext, @Nullable Object value, @Nullable RenderConfig renderConfig)
    {
        // The text path turns off max, thresholds and baseline, since generateText only reads the
        // label and severity.
        TextRendererHandler textHandler = new TextRendererHandler(this);
        RendererEvaluator<ComponentContext> eval = new RendererEvaluator<>(false,
            false,
            false,
            renderConfig,
            showUnits,
            textHandler,
            usePrecision,
            sigDigits);
        // Any IOException from performRender is caught here so the text API needs no throws
        // clause; the text handler itself only assigns strings.
        try
        {
            eval.performRender(componentContext, metricRV, config);
        }
        catch(IOException ioe)
        {
            assert null != ioe : "This should not happen";
        }
        // Set by processRender on success or by renderError when the runtime value failed.
        return textHandler.getText();
    }

    /**
     * Generates the plain text form of the metric.
     * @param evaluator - The renderer evaluator.
     * @return The label, followed by the localized severity unless bar-only or no severity.
     */
    protected String generateText(@NotNull ComponentContext componentContext, @NotNull RendererEvaluator<ComponentContext> evaluator)
    {
        String text = evaluator.getLabel();

        Severity severity = evaluator.getSeverity();
        // Bar-only mode, or a severity of none, leaves just the label; otherwise a label "42 ms"
        // with a localized severity name becomes "42 ms " followed by that name.
        if(!barOnly && severity != Severity.none)
        {
            return text + " " + severity.getLocalizedName(componentContext.getLocale());
        }

        return text;
    }

    protected void renderHTMLImpl(@NotNull RenderContext renderContext, @NotNull Appendable out, @Nullable Object value, @Nullable RenderConfig renderConfig) throws IOException
    {
        HtmlRendererHandler htmlHandler = new HtmlRendererHandler(this, out);
        // HTML computes the max and baseline but not thresholds, so getThresholds stays null for
        // generateHTML.
        RendererEvaluator<RenderContext> eval = new RendererEvaluator<>(true,
            false,
            true,
            renderConfig,
            showUnits,
            htmlHandler,
            usePrecision,
            sigDigits);
        eval.performRender(renderContext, metricRV, config);
    }

    /**
     * Called by HtmlRendererHandler only after the metric evaluated without a
     * RuntimeValueException; implementations write their markup to out.
     */
    protected abstract void generateHTML(@NotNull RenderContext renderContext, @NotNull RendererEvaluator<RenderContext> evaluator, @NotNull Appendable out) throws IOException;

    protected void renderAJAXImpl(@NotNull RenderContext renderContext, @Nullable RenderConfig renderConfig, @Nullable Object value) throws IOException
    {
        AjaxRendererHandler ajaxHandler = new AjaxRendererHandler(this);
        // AJAX computes max, thresholds and baseline, the same flags as the PDF path.
        RendererEvaluator<RenderContext> eval = new RendererEvaluator<>(true,
            true,
            true,
            renderConfig,
            showUnits,
            ajaxHandler,
            usePrecision,
            sigDigits);
        eval.performRender(renderContext, metricRV, config);

    }

    /**
     * Called by AjaxRendererHandler after a successful evaluation; the evaluator then carries the
     * max, thresholds and baseline.
     */
    protected abstract void generateAJAX(@NotNull RenderContext renderContext, @NotNull RendererEvaluator<RenderContext> evaluator) throws IOException;

    @Override
    protected void renderPDFImpl(@NotNull RenderPDFContext pdfContext, @Nullable Object value, @Nullable RenderConfig renderConfig) throws IOException
    {
        PDFRendererHandler pdfHandler = new PDFRendererHandler(this);
        // Same flags as AJAX: max, thresholds and baseline are all computed.
        RendererEvaluator<RenderPDFContext> eval = new RendererEvaluator<>(true,
            true,
            true,
            renderConfig,
            showUnits,
            pdfHandler,
            usePrecision,
            sigDigits);
        eval.performRender(pdfContext, metricRV, config);
    }

    /**
     * Called by PDFRendererHandler after a successful evaluation, with the max, thresholds and
     * baseline filled in.
     */
    protected abstract void generatePDF(@NotNull RenderPDFContext pdfContext, @NotNull RendererEvaluator<RenderPDFContext> evaluator) throws IOException;
    /**
     * Computes a hash value based on the elements that would change during periodic refreshes.
     * 
     * @param componentContext Given component context
     * @param metric Given metric
     * @param timeRange Given time range
     * @return Returns a hash value
     */
    @NotNull
    private String computeHash(@NotNull ComponentContext componentContext, @NotNull DataObject metric, @NotNull SpecificTimeRange timeRange)
    {
        // The key combines renderer id, the metric's unique id and the time range text, so a
        // change in any of them yields a new hash.
        StringBuilder sb = new StringBuilder(64);
        sb.append("wcf.horizontal-bar.");
        sb.append(getId());
        sb.append(';');
        sb.append("id=");
        sb.append(metric.getUniqueId());
        sb.append(';');
        sb.append("tr=");
        sb.append(timeRange.toString());
        sb.append(';');
        Calendar timestamp = componentContext.getTimestamp();
        // "now" is added only when the range ends after the context timestamp, so an open range
        // hashes differently at each timestamp, while a range already in the past keeps a stable
        // hash.
        if(timeRange.getEnd().getTime() > timestamp.getTimeInMillis())
        {
            sb.append("now=");
            sb.append(timestamp.getTime());
            sb.append(';');
        }
        // md5Hex gives a 32 character lowercase hex string, so the key has a fixed length however
        // long the input is.
        return DigestUtils.md5Hex(sb.toString());
    }
    /**
     * Generates a hash key out of the different factors
     * that would cause the render to be different
     *
     * @param evaluator - Renderer parameters
     * @return - The hash key.
     */
    protected String generateGuid(@NotNull ComponentContext componentContext, @NotNull RendererEvaluator<?> evaluator)
    {
        RenderConfig renderConfig = evaluator.getRenderConfig();
        DataObject metric = evaluator.getMetric();

        SpecificTimeRange timeRange = TimeRangeUtils.getSpecificTimeRange(componentContext);
        // Prefix comes from the render config, or "r" when there is none; the metric comes from
        // the evaluator, so it must have evaluated a non-null metric for computeHash.
        return (renderConfig == null ? "r" : renderConfig.getPrefix()) + computeHash(componentContext, metric, timeRange);
    }

    /**
     * Set the unit of the metric being rendered.
     *
     * @param unitObject The unit of the measure.
     */
    public void setUnit(DataObject unitObject)
    {
        // Delegates to the owned UnitRenderer; after a clone each copy keeps its own unit.
        this.unitRenderer.setUnit(unitObject);
    }

    /**
     * Returns the renderer of the metric unit.
     *
     * @return The unit renderer.
     */
    @Override
    public UnitRenderer getUnitRenderer()
    {
        return unitRenderer;
    }

    @Override
    @NotNull
    public String getRenderedUnitText(@NotNull ComponentContext componentContext)
    {
        // Renders only the unit text, passing false and null through to the UnitRenderer as given.
        return unitRenderer.getRenderedText(componentContext, false, null);
    }

    /**
     * @return always true
     */
    @Override
    public boolean isScaling()
    {
        return true;
    }

    @Override
    public BaseMetricRenderer clone() throws CloneNotSupportedException
    {
        // super.clone copies fields shallowly, so metricRV and the other references stay shared;
        // only the unit renderer is copied to give the clone separate unit state.
        BaseMetricRenderer hbr = (BaseMetricRenderer)super.clone();
        hbr.unitRenderer = (UnitRenderer)unitRenderer.clone();
        return hbr;
    }

    /**
     *
     * The metric thresholds.
     *
     * @see Severity
     *
     */
    public static class MetricThreshold
    {
        /**
         * A null bound means the threshold had no bound on that side; toString then prints "null"
         * in its place.
         */
        private Severity severity;
        private Double lowerBound;
        private Double upperBound;

        public MetricThreshold(@NotNull Severity sev, @Nullable Double lb, @Nullable Double ub)
        {
            this.severity = sev;
            this.lowerBound = lb;
            this.upperBound = ub;
        }

        public Severity getSeverity()
        {
            return severity;
        }

        public Double getLowerBound()
        {
            return lowerBound;
        }

        public Double getUpperBound()
        {
            return upperBound;
        }

        @Override
        public String toString()
        {
            // Gives the form " [lower, upper, 'name']", e.g. " [0.0, 50.0, 'fatal']"; the leading
            // space stays even after the ", " that buildThresholdsString inserts.
            return new StringBuilder()
                .append(" [")
                .append(lowerBound)
                .append(", ")
                .append(upperBound)
                .append(", '")
                .append(severity.name())
                .append("']")
                .toString();
        }
    }

    /**
     * Baseline min and max.  Either may be NaN; if both are, there's no baseline to show.
     *
     */
    public static class MetricBaseline
    {
        /**
         * NaN marks an unset bound; neither field may be null, since each getter and isSet unboxes
         * it for Double.isNaN.
         */
        private Double min;
        private Double max;

        public MetricBaseline(Double mn, Double mx)
        {
            this.min = mn;
            this.max = mx;
        }

        public Double getBaselineMin()
        {
            // An unset min reads as 0, so callers always get a usable lower edge.
            return Double.isNaN(min) ? 0 : min;
        }

        public Double getBaselineMax()
        {
            // An unset max reads as Double.MAX_VALUE, so the band runs open-ended upward.
            return Double.isNaN(max) ? Double.MAX_VALUE : max;
        }

        public boolean isSet()
        {
            // False only when both bounds are NaN; one set bound is enough.
            return !Double.isNaN(min) || !Double.isNaN(max);
        }

        @Override
        public String toString()
        {
            if(!isSet())
            {
                return "";
            }

            // Unset sides print as defaults: min NaN with max 5.0 gives "0, 5.0"; both NaN give
            // "".
            return (Double.isNaN(min) ? "0" : String.valueOf(min)) + ", " + (Double.isNaN(max) ? Double.MAX_VALUE : max);
        }
    }

    /**
     * This class is used internally to abstract away the computation of values in a metric.
     */
    public static class RendererEvaluator<T extends ComponentContext>
    {
        /**
         * State filled by evaluateMetricData and read back by the generate methods through the
         * getters; severity starts as none and fixedWidthValue as false.
         */
        private String label;
        private Severity severity = Severity.none;
        private DataObject metric;
        private DataObject unit;
        private List<MetricThreshold> thresholds;
        private MetricBaseline baseline;
        private double current;
        private double maxValue;
        private boolean showUnits;
        private boolean fixedWidthValue = false;
        private boolean computeMax;
        private boolean computeThresholds;
        private boolean computeBaseline;
        private RendererHandler<T> handler;
        private RenderConfig renderConfig;
        private Boolean usePrecision;
        private Integer sigDigits;

        /**
         * The three compute flags choose the optional work: baseline needs computeBaseline,
         * thresholds need both computeMax and computeThresholds.
         */
        public RendererEvaluator(boolean computeMax, boolean computeThresholds, boolean computeBaseline, RenderConfig config, boolean showUnits, RendererHandler<T> handler, Boolean usePrecision, Integer sigDigits)
        {
            this.computeMax = computeMax;
            this.computeThresholds = computeThresholds;
            this.computeBaseline = computeBaseline;
            this.showUnits = showUnits;
            this.renderConfig = config;
            this.handler = handler;
            this.usePrecision = usePrecision;
            this.sigDigits = sigDigits;
        }

        public String getLabel()
        {
            return label;
        }

        public Severity getSeverity()
        {
            return severity;
        }

        public DataObject getMetric()
        {
            return metric;
        }

        public DataObject getUnit()
        {
            return unit;
        }

        public List<MetricThreshold> getThresholds()
        {
            return thresholds;
        }

        public MetricBaseline getBaseline()
        {
            return baseline;
        }

        public double getCurrent()
        {
            return current;
        }

        public double getMaxValue()
        {
            return maxValue;
        }

        public boolean isFixedWidthValue()
        {
            return fixedWidthValue;
        }

        public RenderConfig getRenderConfig()
        {
            return renderConfig;
        }

        /**
         * Evaluation runs before any output, so the handler gets a filled-in evaluator or the
         * error path, never a partial render.
         */
        public void performRender(@NotNull T componentContext, RuntimeValue metricRV, ConfigDataObject config) throws IOException
        {
            try
            {
                evaluateMetricData(componentContext, metricRV, config);
            }
            catch(RuntimeValueException rve)
            {
                // After a RuntimeValueException the error renderer receives the exception and
                // processRender is skipped, so the subclass generate method is never called with
                // half-evaluated data.
                ErrorRenderer errorRenderer = RendererManager.getErrorRenderer(componentContext, null, true);
                handler.renderError(componentContext, errorRenderer, rve);
                return;
            }
            handler.processRender(componentContext, this);
        }

        protected void evaluateMetricData(@NotNull ComponentContext componentContext, RuntimeValue metricRV, ConfigDataObject config) throws RuntimeValueException
        {
            // Resolving the data point may throw RuntimeValueException, which performRender turns
            // into the error output.
            DataPoint dp = metricRV.getDataPoint(componentContext);
            // current is reset on every evaluation so that a missing "current" child leaves 0.0
            // rather than a stale value.
            current = 0.0;
            metric = (DataObject)dp.getRealValue(componentContext);

            // With no metric only the label is set, from the null renderer; unit, thresholds,
            // baseline and max keep whatever they held before, and processRender still runs with
            // this label.
            if(metric == null)
            {
                NullRenderer nullRenderer = RendererManager.getNullRenderer(componentContext, null, true, false);
                this.label = nullRenderer.getRenderedText(componentContext, null);
                return;
            }

            unit = dp.getResultsUnit(componentContext);
            // With no unit the renderer is null and the label is formatted without a unit-aware
            // number renderer.
            DataRenderer renderer = getRendererForMetricValue(unit, dp.getResultsProperty(-1), usePrecision, sigDigits);

            SpecificTimeRange timeRange = TimeRangeUtils.getSpecificTimeRange(componentContext);
            // The "current" child supplies both the data severity and the "average" value; when it
            // is absent severity stays as it was and current stays 0.0.
            DataObject mc = (DataObject)metric.get("current", timeRange);
            if(mc != null)
            {
                severity = Severity.getSeverity(mc, componentContext);
                current = ConversionUtils.convertToDouble(mc.get("average", timeRange));
            }
            DataObject period = (DataObject)metric.get("period", timeRange);
            // A baseline is built only when the period exists and this output asked for it;
            // otherwise getBaseline stays null.
            if((null != period) && computeBaseline)
            {
                this.baseline = getMetricBaseline(period, timeRange);
            }

            // A severity set in the renderer's config replaces the one from the data; a property
            // that is set but holds null leaves the data severity in place.
            if(config.isSet(SEVERITY_PROPERTY))
            {
                Object severityState = config.get(SEVERITY_PROPERTY);
                // we can have severity property set but actually unset by user.
                if(severityState != null)
                {
                    severity = Severity.computeSeverity(severityState, componentContext);
                }
            }

            // maxValue is passed as the field currently holds it, because computeMax runs only
            // below.
            label = RendererUtils.getRenderedValueLabel(componentContext, current, renderer, true, unit, showUnits, true, maxValue, false);

            if(computeMax)
            {
                // Thresholds load after the max is computed because loadThresholds clamps infinite
                // upper bounds to maxValue.
                maxValue = computeMax(timeRange, metric, period, unit, current);
                if(computeThresholds)
                {
                    thresholds = loadThresholds(componentContext, mc);
                }

                // A relative max from the render config replaces the computed one after the
                // thresholds were clamped, and marks the value as fixed width for the generate
                // methods.
                if((renderConfig != null) && renderConfig.isRelativeMaxValueSet())
                {
                    maxValue = renderConfig.getRelativeMaxValue();
                    fixedWidthValue = true;
                }
            }
        }

        /**
         * Convenience method for renderers - get the proper renderer for rendering
         * a metric value.
         *
         * @param unit Unit object.
         * @param prop property of metric that is being rendered.
         * @return Returns the proper renderer
         */
        @Nullable
        protected static DataRenderer getRendererForMetricValue(@Nullable DataObject unit, @Nullable Property prop, @Nullable Boolean usePrecision, @Nullable Integer sigDigits)
        {
            // If we do not have a unit, there's no appropriate number renderer for this metric
            // value.
            return unit == null ? null : RendererUtils.ensureNumberUnitRenderer(null, prop, unit, usePrecision, sigDigits);
        }

        /**
         * A missing "baselineMin" or "baselineMax" stays NaN, which MetricBaseline treats as
         * unset.
         */
        @NotNull
        protected static MetricBaseline getMetricBaseline(@NotNull DataObject period, @NotNull SpecificTimeRange timeRange)
        {
            Double baselineMin = Double.NaN;
            Double baselineMax = Double.NaN;

            Object tmpMin = period.get("baselineMin", timeRange);
            if(tmpMin != null)
            {
                baselineMin = ConversionUtils.convertToDouble(tmpMin);
            }
            Object tmpMax = period.get("baselineMax", timeRange);
            if(tmpMax != null)
            {
                baselineMax = ConversionUtils.convertToDouble(tmpMax);
            }
            return new MetricBaseline(baselineMin, baselineMax);
        }

        /**
         * Reads the metric field and maxValue, so it depends on evaluateMetricData having set both
         * first; it always returns a list, empty when either metric or its current child is null.
         */
        protected List<MetricThreshold> loadThresholds(ComponentContext componentContext, DataObject metricCurrent)
        {
            SpecificTimeRange timeRange = TimeRangeUtils.getSpecificTimeRange(componentContext);

            List<MetricThreshold> thresholdBounds = new ArrayList<MetricThreshold>();

            if((metric != null) && (metricCurrent != null))
            {
                // The "thresholds" value is cast unchecked; each element must be a DataObject.
                List<DataObject> thresholdList = (List<DataObject>)metricCurrent.get("thresholds", timeRange);
                if((thresholdList != null) && !thresholdList.isEmpty())
                {
                    for(DataObject threshold : thresholdList)
                    {
                        DataObject state = (DataObject)threshold.get("state", timeRange);
                        Severity sv = Severity.stateToSeverity(state, componentContext);

                        Double lb = null;
                        Double ub = null;
                        // A threshold without a state is dropped, so the list can be shorter than
                        // the source.
                        if(null != state)
                        {
                            DataObject lower = (DataObject)threshold.get("lowerBound", timeRange);
                            if(lower != null)
                            {
                                // Negative infinity in the lower bound becomes 0, so a range from
                                // minus infinity to 50 is stored as 0.0 to 50.0.
                                lb = ConversionUtils.convertToDouble(lower.get("value", timeRange));
                                // If the lower bound is infinite, set it to 0
                                if(lb < -Double.MAX_VALUE || lb.isInfinite())
                                {
                                    lb = 0d;
                                }
                            }
                            DataObject upper = (DataObject)threshold.get("upperBound", timeRange);
                            if(upper != null)
                            {
                                ub = ConversionUtils.convertToDouble(upper.get("value", timeRange));
                                // If the upper bound is infinite, set it to the max value
                                if(ub > Double.MAX_VALUE || ub.isInfinite())
                                {
                                    // Positive infinity becomes the computed max, so with a max of
                                    // 100 a range from 80 upward is stored as 80.0 to 100.0.
                                    ub = maxValue;
                                }
                            }

                            MetricThreshold mt = new MetricThreshold(sv, lb, ub);
                            thresholdBounds.add(mt);
                        }

                    }
                }

                return thresholdBounds;
            }

            return thresholdBounds;
        }

        /**
         * Computes maximum value for given display parameters.
         *
         * @param timeRange Time range.
         * @param metric Current metric.
         * @param period Current metric period.
         * @param unit Current metric unit.
         * @param current Current value.
         * @return Returns the calibrated maximum value.
         */
        protected static double computeMax(@NotNull SpecificTimeRange timeRange, @NotNull DataObject metric, @Nullable DataObject period, @Nullable DataObject unit, double current)
        {
            // Starts at 0.0; the period "max" is the base value, replaced by "calibratedMax" when
            // present, or else by the unit's upper bound when one exists.
            double max = 0.0;

            if(null != period)
            {
                max = ConversionUtils.convertToDouble(period.get("max", timeRange));
            }
            
            Object calibratedMax = metric.get("calibratedMax", timeRange);
            if(calibratedMax != null)
            {
                // A calibrated max wins over both the period max and the unit bound.
                max = ConversionUtils.convertToDouble(calibratedMax);
            }
            else if(unit != null)
            {
                // fall back to the unit's upper bound
                Number ub = DataObjectUtils.getBoundValue(unit, "upperBound", timeRange);
                if(ub != null)
                {
                    // Example: period max 80, no calibrated max, unit upper bound 100 gives 100;
                    // with current 120 the next step raises it to 120.
                    max = ub.doubleValue();
                }
            }



            // Protect ourselves in case we have a negative value
            max = Math.max(current, max);

            // so renderers do not have to check for this
            if(max <= 0.0)
            {
                // A result of zero or below becomes 1, so with no period, calibration or unit and
                // current -5 the max is 1 and callers can divide by it.
                max = 1;
            }

            return max;
        }
    }

    /**
     * Collects plain text in a field instead of writing to a stream; getText is read after
     * performRender returns.
     */
    public static class TextRendererHandler implements RendererHandler<ComponentContext>
    {
        private BaseMetricRenderer parentRenderer;
        private String evaluatedText;

        public TextRendererHandler(BaseMetricRenderer renderer)
        {
            this.parentRenderer = renderer;
        }

        @Override
        public void processRender(ComponentContext componentContext, RendererEvaluator<ComponentContext> evaluator) throws IOException
        {
            // Success case: the parent builds the label plus severity text.
            evaluatedText = parentRenderer.generateText(componentContext, evaluator);
        }

        @Override
        public void renderError(ComponentContext componentContext, ErrorRenderer errorRenderer, Exception exception) throws IOException
        {
            // Error case: the error renderer's text replaces the metric text.
            evaluatedText = errorRenderer.getRenderedText(componentContext, exception);
        }

        public String getText()
        {
            return evaluatedText;
        }
    }

    /**
     * Writes both success and error output to the Appendable given at construction.
     */
    public static class HtmlRendererHandler implements RendererHandler<RenderContext>
    {
        private BaseMetricRenderer parentRenderer;
        private Appendable out;

        public HtmlRendererHandler(BaseMetricRenderer renderer, Appendable out)
        {
            this.parentRenderer = renderer;
            this.out = out;
        }

        @Override
        public void processRender(RenderContext renderContext, RendererEvaluator<RenderContext> evaluator) throws IOException
        {
            parentRenderer.generateHTML(renderContext, evaluator, out);
        }

        @Override
        public void renderError(RenderContext renderContext, ErrorRenderer errorRenderer, Exception exception) throws IOException
        {
            errorRenderer.renderHTML(renderContext, out, exception);
        }
    }

    /**
     * Routes a successful evaluation to the subclass's AJAX output and an error to the error
     * renderer's AJAX form.
     */
    public static class AjaxRendererHandler implements RendererHandler<RenderContext>
    {
        private BaseMetricRenderer parentRenderer;

        public AjaxRendererHandler(BaseMetricRenderer renderer)
        {
            this.parentRenderer = renderer;
        }

        @Override
        public void processRender(RenderContext renderContext, RendererEvaluator<RenderContext> evaluator) throws IOException
        {
            parentRenderer.generateAJAX(renderContext, evaluator);
        }

        @Override
        public void renderError(RenderContext renderContext, ErrorRenderer errorRenderer, Exception exception) throws IOException
        {
            errorRenderer.renderAJAX(renderContext, exception);
        }
    }

    /**
     * Routes a successful evaluation to the subclass's PDF output and an error to the error
     * renderer's PDF form.
     */
    public static class PDFRendererHandler implements RendererHandler<RenderPDFContext>
    {
        private BaseMetricRenderer parentRenderer;

        public PDFRendererHandler(BaseMetricRenderer renderer)
        {
            this.parentRenderer = renderer;
        }

        @Override
        public void processRender(RenderPDFContext pdfContext, RendererEvaluator<RenderPDFContext> evaluator) throws IOException
        {
            parentRenderer.generatePDF(pdfContext, evaluator);
        }

        @Override
        public void renderError(RenderPDFContext pdfContext, ErrorRenderer errorRenderer, Exception exception) throws IOException
        {
            errorRenderer.renderPDF(pdfContext, exception);
        }
    }

    /**
     * performRender calls renderError after a RuntimeValueException and processRender otherwise,
     * never both for one evaluation.
     */
    public interface RendererHandler<T extends ComponentContext>
    {
        void processRender(T context, RendererEvaluator<T> evaluator) throws IOException;

        void renderError(T context, ErrorRenderer errorRenderer, Exception exception) throws IOException;
    }
}

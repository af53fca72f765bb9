package com.raldaro.wcf.components.gauge;

import com.raldaro.wcf.core.component.Background;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.DataException;
import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.component.theme.Palette;
import com.raldaro.wcf.core.component.theme.Theme;
import com.raldaro.wcf.core.component.theme.ThemeObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.renderer.RendersUnits;
import com.raldaro.wcf.core.module.renderer.UnitRenderer;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.sizing.ComponentSizing;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.core.util.ColorUtils;
import com.raldaro.wcf.core.util.severity.Severity;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.datasupport.util.ConversionUtils;
import com.raldaro.wcf.jclass.legacy.gauge.JCCircularRange;
import com.raldaro.wcf.jclass.legacy.gauge.JCCircularScale;
import com.raldaro.wcf.jclass.legacy.gauge.JCCircularTick;
import com.raldaro.wcf.jclass.util.style.JCFillStyle;
import com.raldaro.wcf.portal.viewcomponents.AtomicViewComponent;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * Renders a single metric as a circular gauge. The needle shows the metric's average. Optional
 * min/max markers and threshold ranges are drawn on the scale, and the scale maximum grows to fit
 * whichever of them is largest.
 */
public class CircularGaugeComponent extends AtomicViewComponent {

    private static final Log LOG = LogFactory.getLog(CircularGaugeComponent.class);

    private static final String METRIC_PROPERTY_NAME = "metric";
    private static final String MAX_PROPERTY_NAME = "max";
    private static final String METRIC_RENDERER_PROPERTY_NAME = "metricNumberRenderer";
    private static final String STYLE = "style";
    protected static final String COLOR = "color";
    protected static final String FILL_PATTERN = "fillPattern";
    private static final String SHOW_MIN_MAX = "showMinMax";
    private static final String MIN_MAX_DISPLAY = "minMaxDisplay";
    private static final String ENVELOPE = "envelope";
    private static final String TICK = "tick";
    private static final String SHOW_VALUE_LABEL = "showValueLabel";
    private static final String SHOW_THRESHOLDS = "showThresholds";

    private static final int PREFERRED_WIDTH = 200;  //default width
    private static final int PREFERRED_HEIGHT = 200;  //default height

    protected BaseCircularGauge circularGauge;
    private Palette circularPalette;

    //Min Max Range/Tick Data
    private JCCircularRange minMaxRange;
    private JCCircularTick  minTick;
    private JCCircularTick  maxTick;

    protected byte[] gaugeBytes;

    public CircularGaugeComponent(BaseViewComponent.Builder builder) {
        super(builder);
    }

    /**
     * Builds or reuses the gauge, then styles and sizes it from the configuration and the theme.
     * Returns the value text. That text is empty when there is no configuration or no metric value
     * to show.
     */
    protected String getGaugeDisplay(@NotNull ComponentContext renderContext) {
        if (circularGauge == null) {
            circularGauge = new BaseCircularGauge();
        }
        String display = "";
        Dimension gaugeSize;

        final ConfigDataObject config = getConfiguration();
        if (config != null) {
            final ComponentSizing sizing = (ComponentSizing) config.get("sizing");
            assert sizing != null : "The value of sizing should not be null";
            // Configured preferred size wins; the 200x200 default applies only when there is no
            // configuration at all.
            gaugeSize = new Dimension(sizing.getPreferredWidth().intValue(), sizing.getPreferredHeight().intValue());
        } else {
            gaugeSize = new Dimension(PREFERRED_WIDTH, PREFERRED_HEIGHT);
        }

        circularGauge.setPreferredSize(gaugeSize);
        circularGauge.setSize(gaugeSize);

        final Theme theme = renderContext.getTheme();
        final ThemeObject circularStyle =
                            theme.get("wcf.gauge", "/theme/style[@name=\"circular\"]");
        assert circularStyle != null : "Theme not found: circular"; // $NON-NLS-1$

        final ThemeObject circularScaleStyle =
                            theme.get("wcf.gauge", "/theme/style[@name=\"circular-scale\"]"); // $NON-NLS-1$
        assert circularScaleStyle != null : "Theme not found: circular-scale"; // $NON-NLS-1$

        // fill pattern for the areas which default to foreground color; gradient paint if unset
        int fillPattern = circularStyle.getFillPattern();
        // -1 means the theme gives no pattern; 14 is the "gradient-paint" code from
        // getFillPattern, so the gauge falls back to a gradient.
        if (fillPattern == -1) fillPattern = 14;
        // set the foreground for all the things
        final Color foreground = circularStyle.getColor();
        circularGauge.setForeground(foreground);
        circularGauge.getNeedle(0).setForeground(foreground);
        circularGauge.getTick(0).setTickColor(foreground);

        //get text info - Use this font for valueLabel
        final Font font = circularStyle.getFont();
        circularGauge.getTick(0).setFont(font);
        circularGauge.setFont(font);

        //set the palette
        circularPalette = theme.getPalette("wcf.gauge", "/theme/style[@name=\"circular\"]");

        // Alpha 0 makes the gauge's own background fully transparent, so only the gauge area and
        // scale paint over the view.
        circularGauge.setBackground(new Color(255, 255, 255, 0));

        final Color backgroundColor = circularScaleStyle.getColor(COLOR);

        Color viewBackgroundColor = findViewBackgroundColor(renderContext);

        if (backgroundColor != null) {  //backgroundColor can be null thereby displaying original style
            circularGauge.getGaugeArea().setBackground(backgroundColor);
            ((Component) circularGauge.getScale()).setForeground(backgroundColor);

            // Gradient fills for scale, center and needle are applied only when the scale style
            // defines a color; the transparent branch below leaves their styles untouched.
            if (fillPattern > -1) {
                circularGauge.getCircularScale().setFillStyle(
                        createGradientFillStyle(backgroundColor, viewBackgroundColor, fillPattern));
                circularGauge.getCenter().setFillStyle(
                        createFillStyle(circularGauge.getCenter().getForeground(), fillPattern));
                circularGauge.getNeedle(0).setFillStyle(
                        createFillStyle(circularGauge.getNeedle(0).getColor(), fillPattern));
            }
        } else  {
            // need to make the background transparent so it shows correctly on reports or if trying to over-ride
            // the default background by setting theme.xml color to 'none'
            circularGauge.getGaugeArea().setOpaque(false);
        }

        if (config != null) {
            // Properties are applied before the data update so that ranges and ticks added by
            // updateData sit on the configured scale.
            circularGauge.setProperties(config);
            display = updateData(config, renderContext);
        }
        return display;
    }

    private static JCFillStyle createFillStyle(final Color color, final int pattern) {
        final JCFillStyle fill = new JCFillStyle(color, pattern);
        if (pattern == 14) {
            // need a different gradient-paint if the color is black, else it won't look right
            if (Color.black.equals(color)) {
                createGradient(color, Color.darkGray, fill);
            } else {
                createGradient(color, color.brighter(), fill);
            }
        }
        return fill;
    }


    /**
     * Create the fill style for a gradient.
     * @param color The base color of the gradient.
     * @param gradientColor The color to use for the gradient or {@code null} to automatically
     * calculate it from the base color.
     * @param pattern The fill pattern.
     * @return The fill style.
     */
    private static JCFillStyle createGradientFillStyle(final Color color, final Color gradientColor, final int pattern) {
        final JCFillStyle fill = new JCFillStyle(color, pattern);
        if (pattern == 14) {
            createGradient(color, gradientColor, fill);
        }
        return fill;
    }

    /**
     * Paints from the brighter or given color into the base color. A null gradientColor falls back
     * to color.brighter().
     */
    private static void createGradient(final Color color, final Color gradientColor, final JCFillStyle fill) {
        Color toColor = gradientColor;
        if (toColor == null) { // default to a brighter shade of the base color
            toColor = color.brighter();
        }
        fill.setGradientPaint(toColor, color, 1);
    }


    /**
     * Evaluates the metric and max settings, clears the previous min/max markers and threshold
     * ranges, draws the new ones, then sets the scale max and needle. Returns the value text, or
     * "" when the metric or its value cannot be resolved.
     */
    private String updateData(ConfigDataObject config, ComponentContext renderContext) {

        String display ="";
        final RuntimeValue rv = (RuntimeValue) config.get(METRIC_PROPERTY_NAME);
        if (rv == null) {     //no runtime value specified
            LOG.warn("No runtimeValue found");
            return display;
        }

        Object rvObj = null;
        try {
            // On failure rvObj stays null, so the needle and label are not updated and "" is
            // returned.
            rvObj = rv.getValue(renderContext);
        } catch (RuntimeValueException e) {
            LOG.warn("failed to evaluate metric property", e);
        }

        final DataPoint dp = rv.getDataPoint(renderContext);


        final DataRenderer setRenderer = (DataRenderer) config.get(METRIC_RENDERER_PROPERTY_NAME);
        final DataRenderer metricRenderer = dp.getMetricNumberRenderer(renderContext,
                                                                 setRenderer == null ? null : setRenderer.getId());



        // Max resolves in this order: the configured max, then the unit's upper bound, then the
        // largest min/max or threshold bound. Later steps may only raise it.
        double max=0;
        boolean maxDefined = false;   //flag which says whether the max value has been defined
        final Object maxObj = config.get(MAX_PROPERTY_NAME);
        if (maxObj instanceof RuntimeValue) {
            RuntimeValue maxRV = (RuntimeValue)maxObj;
            Number maxNumberObj;
            try {
                maxNumberObj = (Number) maxRV.getValue(renderContext);
                if (maxNumberObj != null) {
                    max = ConversionUtils.convertToDouble(maxNumberObj);
                    maxDefined = true;
                }
            } catch (RuntimeValueException e) {
                LOG.warn("failed to evaluate max property", e);
            }
        } else if (maxObj != null) //just a constant
        {
            max = ConversionUtils.convertToDouble(maxObj);
            maxDefined = true;
        }

        final SpecificTimeRange timeRange = TimeRangeUtils.getSpecificTimeRange(renderContext);

        if (rvObj instanceof DataObject) {
            final DataObject sdo = (DataObject) rvObj;
            double value;


            DataObject unit = null;
            if (metricRenderer instanceof RendersUnits) {
                final UnitRenderer unitRenderer = ((RendersUnits) metricRenderer).getUnitRenderer();
                if (unitRenderer != null) {
                    unit = unitRenderer.getRenderUnit();
                }
            }
            if (unit == null) {
                final Property containmentProperty = sdo.getContainmentProperty();
                if (containmentProperty != null) {
                    unit = containmentProperty.getUnit();
                }
            }
            if (unit != null) {
                // Check if max value has not been defined. Depending upon the unit type set max value.
                // Todo What about Percentage type???
                if (!maxDefined) {
                    final DataObject upper = (DataObject) unit.get("upperBound", timeRange);
                    if (upper != null) {
                        double maxD = ConversionUtils.convertToDouble(upper.get("value", timeRange));
                        // A zero or negative unit upper bound is ignored, leaving max to be
                        // derived from the data.
                        if (maxD > 0) {
                            maxDefined = true;
                            max = maxD;
                        }
                    }
                }
            } else {
                LOG.warn("no unit defined for this metric");
            }
            DataObject metricValue = null;
            // A Metric is read through its "current" value, and a MetricValue is used as is. Any
            // other type leaves the gauge unchanged.
            if (sdo.getType().getName().equals(("Metric"))) {
                metricValue = (DataObject) sdo.get("current", timeRange);
            } else if (sdo.getType().getName().equals("MetricValue")) {
                metricValue = sdo;
            }

            if (metricValue != null) {
                //There are min, max, THRESHOLDS, some of which can be displayed on the gauge, some of which may not

                // First Clear old values of min Max and Ticks.
                clearMinAndMax();

                final ConfigDataObject minMax = config.getDataObject("minMax");
                if (minMax != null && minMax.isSet(SHOW_MIN_MAX)) {
                    // When max is already defined, the largest observed max is not allowed to
                    // change it. Otherwise the scale stretches to include it. The same rule
                    // applies to thresholds below.
                    if (maxDefined) {
                        this.showMinMax(minMax, metricValue, max, timeRange);
                    }else {
                        max = this.showMinMax(minMax, metricValue, max, timeRange);
                    }
                }


                int count = 0;

                // The min/max envelope just added is taken out before the sweep and added back
                // after it. This keeps it on the gauge and places it ahead of the threshold
                // ranges.
                if (minMaxRange != null) {
                  circularGauge.removeRange(minMaxRange);
                }

                //Clear Thresholds from old values.
                int numRanges = circularGauge.getRanges().size();
                // Always removes index 0, so after numRanges passes every remaining range is gone.
                for (int i = count; i < numRanges; i++) {
                    JCCircularRange range = (JCCircularRange) (Object) circularGauge.getRange(count);
                    circularGauge.removeRange(range);
                }

                if (minMaxRange != null) {
                    circularGauge.addRange(minMaxRange);
                }

                final ConfigDataObject thresholds = config.getDataObject("thresholds");
                // Thresholds are shown unless SHOW_THRESHOLDS is explicitly set to false.
                if (thresholds == null || !thresholds.isSet(SHOW_THRESHOLDS)
                        || thresholds.getBoolean(SHOW_THRESHOLDS)) { //default is true
                    List<?> metricThresholds;
                    metricThresholds = (List<?>) metricValue.get("thresholds", timeRange);
                    if (metricThresholds != null && metricThresholds.size() >= 1) {
                        if (maxDefined) {
                            updateThresholds(metricThresholds, max, renderContext, thresholds);
                        }else {
                            max = updateThresholds(metricThresholds, max, renderContext, thresholds);
                        }
                    } else {
                        LOG.warn("Show thresholds is true and no Thresholds defined for this metric");
                    }
                }

                value = ConversionUtils.convertToDouble(metricValue.get("average", timeRange));
                // Keeps the needle on the dial. For example, a max of 100 with an average of 120
                // gives a scale of 0..120.
                if (max < value) max = value;
                circularGauge.getScale().setMax(max);

                //Update value of the needle points to current value
                circularGauge.getNeedle(0).setValue
                    (value);


                //display the value on the gauge
                display = displayValue(value, metricRenderer, renderContext, config, unit);
            }
        }
        return display;
    }


    /**
     * To display the value on the gauge
     * Depending on the type of render it would be one of the following
     * (1) It extends RendersUnits - ie getUnitRenderer()
     * (2) DataRenderer does not render the unit, so the unit short name is appended
     * (3) no unit is known - only the rendered value is shown
     * @param value the value to display
     * @param renderer - metricRenderer to be used to get the value display
     * @param componentContext the rendering context
     * @param config the component configuration
     * @param unit the unit of the metric, may be {@code null}
     * @return the rendered value text
     */
    private String displayValue(double value, DataRenderer renderer, ComponentContext componentContext, ConfigDataObject config, DataObject unit) {

        // The renderer must not be null. Its text is the value without a unit unless the renderer
        // itself renders units.
        String  display = renderer.getRenderedText(componentContext, value);
        String shortname = "";
        // A unit-rendering renderer already includes the unit in its text, so its short name is
        // not appended.
        if (renderer instanceof RendersUnits && ((RendersUnits)renderer).getUnitRenderer() != null) {
            shortname = ((RendersUnits)renderer).getUnitRenderer().getRenderedText(componentContext, false, value);
        } else if (unit != null) {  // (2) Renderer doesn't render the unit.
            shortname = UnitRenderer.getLocalizedUnitName(componentContext.getLocale(), unit, "shortName"); // $NON-NLS-1$
            display = display.concat(shortname);
        }


        // Only an explicit false hides the value and leaves just the unit name. With no unit
        // known, that name is "".
        if (config.isSet(SHOW_VALUE_LABEL) && !config.getBoolean(SHOW_VALUE_LABEL)) {  //default is true
            circularGauge.updateValueLabel(shortname);  //show only the unit short name
        } else {
            circularGauge.updateValueLabel(display);     //valueLabel will be set to value string
        }

        return display;
    }

    /**
     * Removes the markers from the previous update and nulls the fields, so a later update never
     * removes them twice.
     */
    private void clearMinAndMax() {

        if (minTick != null) {
            circularGauge.removeTick(minTick);
            minTick = null;
        }

        if (maxTick != null) {
            circularGauge.removeTick(maxTick);
            maxTick = null;
        }

        if (minMaxRange != null) {
            circularGauge.removeRange(minMaxRange);
            minMaxRange = null;
        }
    }


    /**
     * Adds a range to the gauge for each threshold of the metric, styled from the configured
     * styles, the threshold severity or the theme palette.
     * @return the largest of {@code maxV} and the thresholds' upper bounds
     */
    private double updateThresholds(List<?> metricThresholds, double maxV,
                                    ComponentContext renderContext, final ConfigDataObject config) {

        int index = 1;
        int styleIndex = 0;
        List<?> styles = null;


        if (config != null && config.isSet(STYLE) ) {
            styles = config.getList(STYLE);
        }

        int thresholdAlpha = getThresholdOpacity(renderContext);
        final SpecificTimeRange timeRange = TimeRangeUtils.getSpecificTimeRange(renderContext);
        // Thresholds without a resolvable style color get the theme opacity applied to their
        // severity color.
        double currentMax =maxV;
        for (final Object thresh : metricThresholds) {
            // Null entries consume neither a configured style nor a palette entry.
            if (thresh != null) {
                final DataObject threshold = (DataObject) thresh;
                final DataObject upper = (DataObject) threshold.get("upperBound", timeRange);
                final double max = ConversionUtils.convertToDouble(upper.get("value", timeRange));
                if (max > currentMax) currentMax = max;

                final DataObject lower = (DataObject) threshold.get("lowerBound", timeRange);
                final double min = ConversionUtils.convertToDouble(lower.get("value", timeRange));

                if (max > min) {
                    final DataObject thresholdEnum = (DataObject) threshold.get("state", timeRange);

                    final JCCircularRange range = new JCCircularRange((JCCircularScale) this.circularGauge.getScale());
                    range.setStartValue(min);
                    range.setStopValue(max);

                    // Thresholds are drawn inside the main tick band. For example, tick extents of
                    // 0.5..0.9 give a range of 0.55..0.875.
                    range.setInnerExtent(this.circularGauge.getTick(0).getInnerExtent() + 0.050);
                    range.setOuterExtent(this.circularGauge.getTick(0).getOuterExtent() - 0.025);
                    Color color = null;
                    int pattern = -1;
                    boolean set = false;
                    // Configured styles are matched to drawn thresholds in order, one each.
                    // Thresholds beyond the list fall back to severity and then the palette.
                    if (styles != null && styles.size() > styleIndex) {
                        final ConfigDataObject style = (ConfigDataObject) styles.get(styleIndex++);
                        if (style.isSet(COLOR)) {
                            color = (Color) style.get(COLOR);
                        }
                        if (style.isSet(FILL_PATTERN)) {
                            final ConfigDataObject fill = (ConfigDataObject) style.get(FILL_PATTERN);
                            if (fill.isSet("value")) {
                                pattern = getFillPattern(fill.getString("value"));
                                set = true;
                            }
                        }
                    }
                    // Color and pattern are resolved independently: configured style first, then
                    // severity, then the palette entry. Only the severity color is faded by the
                    // opacity.
                    if (color == null || !set) {
                        final Severity sv = Severity.stateToSeverity(thresholdEnum, renderContext);
                        if (sv != null) {
                            if (color == null) {
                                color = sv.getColor(renderContext);
                                if (color != null) {
                                    color = ColorUtils.applyAlphaToColor(color, thresholdAlpha);
                                }
                            }
                            if (!set) {
                                // Severity supplies a solid fill, so the palette's pattern is used
                                // only when no severity is found.
                                pattern = 1;
                                set = true;
                            }
                        } else {
                            LOG.warn("Could not find severity for threshold enum" + thresholdEnum);
                        }
                        if (this.circularPalette != null) {
                            // Palette entries start at 1 because entry 0 is reserved for the
                            // min/max envelope and ticks. The index advances only when a threshold
                            // reaches this fallback.
                            final ThemeObject paletteEntry = this.circularPalette.getEntry(index++);
                            if (paletteEntry != null) {
                                if (color == null) {
                                    color = paletteEntry.getColor();
                                }
                                if (!set) {
                                    pattern = paletteEntry.getFillPattern();
                                }
                            }
                        }
                    }

                    // -1 means the range is painted with a plain background color instead of a
                    // fill style.
                    if (pattern > -1) { //-1 indicates background
                        JCFillStyle fillStyle = new JCFillStyle(color, pattern);
                        if (pattern == 14) {
                            fillStyle.setGradientPaint(color.darker(), color, 4);
                        }

                        range.setFillStyle(fillStyle);
                    } else {
                        range.setBackground(color);
                    }

                    this.circularGauge.addRange(range);
                } else {
                    LOG.warn("Threshold error: max " + max + " is not greater than min " + min);
                }
            }
        }

        return currentMax;
    }

    /**
     * Draws the metric's observed min and max as an envelope or as two ticks. Returns max raised
     * to the observed max. A missing min or max counts as 0.
     */
    private double showMinMax(ConfigDataObject minMax, DataObject metricValue, double max, final SpecificTimeRange timeRange) {

        double currentMax = max;
        // The caller only checks that SHOW_MIN_MAX is set, so an explicit false still clears the
        // markers but draws none.
        if (minMax.getBoolean(SHOW_MIN_MAX)) { //default is true
            double minD = 0;
            double maxD = 0;

            Object tmpMin  = metricValue.get("min", timeRange);
            if (tmpMin == null) {
                LOG.warn("Current min value is not provided");
            } else {
                minD = ConversionUtils.convertToDouble(tmpMin);
            }

           Object tmpMax = metricValue.get("max", timeRange);
           if (tmpMax == null) {
              LOG.warn("Current max value is not provided");
           } else {
             maxD = ConversionUtils.convertToDouble(tmpMax);
           }
          if ( maxD > currentMax) currentMax = maxD;

            //Display using Tick or Envelope?
            String dis = TICK;

            if (minMax.isSet(MIN_MAX_DISPLAY)) {
                ConfigDataObject cdo = minMax.getDataObject(MIN_MAX_DISPLAY);
                assert (cdo != null);
                String tmpValue = cdo.getString("value");
                if (tmpValue != null) {
                    dis = tmpValue;
                }
            }


            // Any display value other than "envelope" or "tick" draws no min/max marker.
            if (dis.equals(ENVELOPE)) {
                createEnvelope(minD, maxD, minMax);
                circularGauge.addRange(minMaxRange);
            } else if (dis.equals(TICK)) {
                createTick(minD, maxD, minMax);
                circularGauge.addTick(minTick);
                circularGauge.addTick(maxTick);
            }

        }

        return currentMax;
    }


    /**
     * The envelope occupies the same 0.4..0.55 band as the min/max ticks. The default solid
     * pattern is replaced by palette entry 0 unless a pattern is configured.
     */
    private void createEnvelope(double min, double max, ConfigDataObject minMax) {
        //Create JCCircularRange
        minMaxRange = new JCCircularRange((JCCircularScale) circularGauge.getScale());
        minMaxRange.setOuterExtent(0.55);
        minMaxRange.setInnerExtent(0.4);
        minMaxRange.setStartValue(min);
        minMaxRange.setStopValue(max);
        Color color = null;
        int pattern = 1;
        boolean set = false;
        if (minMax.isSet(STYLE)) {
            ConfigDataObject style = minMax.getDataObject(STYLE);
            assert style != null;
            if (style.isSet(COLOR)) {
                color = (Color) style.get(COLOR);
            }

            if (style.isSet(FILL_PATTERN)) {
                ConfigDataObject fillConfig = style.getDataObject(FILL_PATTERN);
                assert fillConfig != null;
                if (fillConfig.isSet("value")) {
                    pattern = getFillPattern(fillConfig.getString("value"));
                    set = true;
                }
            }
        }
        if (circularPalette != null) {
            ThemeObject paletteEntry = circularPalette.getEntry(0); //first Background
            if (paletteEntry != null) {
                if (color == null) {
                    color = paletteEntry.getColor();
                }
                if (!set) {
                    pattern = paletteEntry.getFillPattern();
                }
                // The background is set only when palette entry 0 exists, using the configured
                // color if there is one.
                minMaxRange.setBackground(color);
            }
        }

        // With no resolved color, or a pattern of -1, the envelope keeps only its background.
        if (color != null && pattern > -1) {
            JCFillStyle fillStyle = new JCFillStyle(color, pattern);
            if (pattern == 14) {
                fillStyle.setGradientPaint(color.darker(), color, 4);
            }

            minMaxRange.setFillStyle(fillStyle);
        }
    }

    /**
     * Each tick has equal start and stop values, so it marks a single value with no labels.
     */
    private void createTick(double min, double max, ConfigDataObject minMax) {
        //create two ticks - min and max

        minTick = new JCCircularTick((JCCircularScale) circularGauge.getScale());
        minTick.setDrawLabels(false);
        minTick.setAutomatic(false);
        minTick.setOuterExtent(0.55); //TODO: Set these in theme
        minTick.setInnerExtent(0.4);
        minTick.setStartValue(min);
        minTick.setStopValue(min);

        maxTick = new JCCircularTick((JCCircularScale) circularGauge.getScale());
        maxTick.setDrawLabels(false);
        maxTick.setAutomatic(false);
        maxTick.setOuterExtent(0.55); //TODO: Set these in theme
        maxTick.setInnerExtent(0.4);
        maxTick.setStartValue(max);
        maxTick.setStopValue(max);

        //set tickColor
        if (minMax.isSet(STYLE)) {
            ConfigDataObject style = minMax.getDataObject(STYLE);
            assert style != null;
            if (style.isSet(COLOR)) {
                Color color = (Color) style.get(COLOR);
                minTick.setTickColor(color);
                maxTick.setTickColor(color);
                // A configured color is final. Otherwise the foreground set below is overridden by
                // palette entry 0 whenever that entry exists.
                return; //tickColor is set, so don't use Theme color
            } else {
                minTick.setTickColor(circularGauge.getForeground());    //default foreground of the view
                maxTick.setTickColor(circularGauge.getForeground());
            }
        }

        // Theme color
        if (circularPalette != null) {
            ThemeObject paletteEntry = circularPalette.getEntry(0); //first Background
            if (paletteEntry != null) {
                minTick.setTickColor(paletteEntry.getColor());
                maxTick.setTickColor(paletteEntry.getColor());
            }
        }
    }

    /**
     * Maps configured pattern names to fill codes; 11 to 13 are never produced. Unknown names,
     * including null, throw IllegalArgumentException.
     */
    public static int getFillPattern(String fillPatternString) {
        if ("solid".equals(fillPatternString)) {
            return 1;
        } else if ("per-25".equals(fillPatternString)) {
            return 2;
        } else if ("per-50".equals(fillPatternString)) {
            return 3;
        } else if ("per-75".equals(fillPatternString)) {
            return 4;
        } else if ("horizontal-stripe".equals(fillPatternString)) {
            return 5;
        } else if ("vertical-stripe".equals(fillPatternString)) {
            return 6;
        } else if ("stripe-45".equals(fillPatternString)) {
            return 7;
        } else if ("stripe-135".equals(fillPatternString)) {
            return 8;
        } else if ("diagonal-hatched".equals(fillPatternString)) {
            return 9;
        } else if ("cross-hatched".equals(fillPatternString)) {
            return 10;
        } else if ("gradient-paint".equals(fillPatternString)) {
            return 14;
        } else if ("none".equals(fillPatternString)) {
            return 0;
        } else {
            throw new IllegalArgumentException(fillPatternString + " is not a "
                                               + "recognized fill pattern");
        }
    }


    @Override
    public boolean isDataAvailable(@NotNull ComponentContext componentContext) throws DataException {
        return this.isRequiredDataAvailable(componentContext, METRIC_PROPERTY_NAME);
    }


    /**
     * Prefers the view's own background color, then the effective background. The result may be
     * null.
     */
    private Color findViewBackgroundColor(ComponentContext renderContext) {
        Background viewBackground = getBackground(renderContext);
        if (viewBackground != null && viewBackground.getColor() != null) return viewBackground.getColor();

        return getEffectiveBackgroundColor(renderContext, null);
    }


    /**
     * Returns the effective background color. Typically since the component adds a margin
     * around itself, the background of this margin should be painted or it will become
     * transparent which can have unexpected results. If the component has defined a
     * background color, use that, otherwise use the component-content background color
     * from the theme. If none is defined use the forceColor (which may be {@code null}).
     * @param renderContext the rendering context
     * @param forceColor the fallback color
     * @return the background color
     */
    protected Color getEffectiveBackgroundColor(ComponentContext renderContext, Color forceColor) {

        Background bg = getEffectiveBackground(renderContext);
        if (bg != null && bg.getColor() != null) return bg.getColor();
        final Theme theme = renderContext.getTheme();

        ThemeObject themeObject = theme.get("/theme/public/style[@name=\"component-content\"]"); // $NON-NLS-1$

        assert themeObject != null: "Missing style: component-content"; // $NON-NLS-1$

        Color gaugeBackground = themeObject.getColor("background-color"); // $NON-NLS-1$
        if (gaugeBackground == null) {
            gaugeBackground = forceColor;
        }
        return gaugeBackground;
    }


    /**
     * Returns an {@code int} that represents the opacity (alpha) to use for thresholds. It adjust the alpha
     * of the severity color by this value to calculate the color to use for drawing thresholds. This allows
     * the background (e.g. a chart) to be visible behind the faded threshold colors while keeping the
     *  threshold display still usable.
     * @param componentContext The context that determines the theme alpha level.
     * @return the opacity in percent, 100 if the theme defines none
     */
    @SuppressWarnings("PMD.AvoidFinalLocalVariable")
    protected int getThresholdOpacity(ComponentContext componentContext) {
        Theme theme = componentContext.getTheme();
        ThemeObject thresholdsStyle = theme.get("/theme/style[@name=\"thresholds\"]"); //$NON-NLS-1$
        Float thresholdThemeAlpha = null;
        if (thresholdsStyle != null) {
            thresholdThemeAlpha = thresholdsStyle.getFloat("opacity");
        }
        int thresholdAlpha;
        if (thresholdThemeAlpha == null) {
            thresholdAlpha = 100;
        } else {
            // The theme stores opacity as a fraction, so 0.6 becomes 60. The fraction is
            // truncated, not rounded.
            thresholdAlpha = (int)(thresholdThemeAlpha * 100f);
        }
        return thresholdAlpha;
    }

}

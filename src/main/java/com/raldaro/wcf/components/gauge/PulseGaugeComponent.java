/*
 * Builds the pieces a pulse gauge view draws from the component configuration: a gauge object, a
 * cached arrow image and a time-plot history graph. getGauge and getPulseGaugeImage each clear the
 * shared exception field, build or reuse their object, then call updateData. updateData loads
 * gaugeConfig and pushes its value, period max and fallback color into whichever of the pulseGauge
 * and pulseGaugeImage fields is already set. getGraph builds a time-plot configuration bound to
 * the same metric and stores it in graphConfig; prepareGraphForRender reads graph and graphConfig,
 * so getGraph must run first.
 */
package com.raldaro.wcf.components.gauge;

import com.raldaro.wcf.components.chart.TimePlot;
import com.raldaro.wcf.components.chart.TimePlotLayout;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.DataException;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.theme.Theme;
import com.raldaro.wcf.core.component.theme.ThemeObject;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.impl.ConfigDataObjectImpl;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigType;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigTypeRegistry;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.runtimevalue.impl.DataObjectRuntimeValueImpl;
import com.raldaro.wcf.core.module.sizing.ComponentSizing;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.jclass.chart.PlotArea;
import com.raldaro.wcf.portal.viewcomponents.AtomicViewComponent;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class PulseGaugeComponent extends AtomicViewComponent {
    private static final Log LOG = LogFactory.getLog(PulseGaugeComponent.class);

    private static final String METRIC_PROPERTY_NAME = "metric";

    protected static final String SHOW_HISTORY = "showHistory";
    protected static final String HISTORY_COLOR = "historyColor";

    private static final int PREFERRED_WIDTH = 80;
    private static final int PREFERRED_HEIGHT = 20;

    protected BasePulseGauge pulseGauge;
    protected PulseGaugeImage pulseGaugeImage;
    protected TimePlot graph;
    protected ConfigDataObject graphConfig;

    // Config
    protected boolean showHistory;
    /**
     * Read only by prepareGraphForRender, which also uses it to widen the plot-area padding so the
     * marker is not clipped.
     */
    protected boolean markLastPoint;
    protected TimePlot.PointMarkerColorMode pointMarkerColorMode;
    /**
     * Shared by updateData, getGraph and getSpecificTimeRange, so all three see the metric, period
     * bounds and time range of the most recent load.
     */
    private final GaugeConfig gaugeConfig = new GaugeConfig();

    /**
     * Cleared at the start of getGauge and getPulseGaugeImage, then set by a failed property read
     * or a load error, so it reflects only the latest of those calls.
     */
    private Exception exception = null;

    public PulseGaugeComponent(BaseViewComponent.Builder b) {
        super(b);
    }

    /**
     * History is forced off for vertical arrows whatever showHistory says: showHistory true with
     * direction value "down" leaves showHistory false.
     */
    protected void setPropertiesFromConfig(final @NotNull ComponentContext componentContext, @NotNull ConfigDataObject config) {
        boolean show = config.getBoolean(SHOW_HISTORY);

        if (config.isSet("direction")) {
            ConfigDataObject cdo = config.getDataObject("direction");
            if (cdo != null && cdo.isSet("value")) {
                String direction = cdo.getString("value");
                if ("up".equals(direction) || "down".equals(direction)) {
                    show = false;
                }
            }
        }

        showHistory = show;

        markLastPoint = config.getBoolean("markLastPoint");
        // Enum valueOf needs the configured string to match a constant name exactly, or it throws.
        pointMarkerColorMode = TimePlot.PointMarkerColorMode.valueOf(config.getEnumValue("pointMarkerColorMode"));
    }

    protected PulseGaugeImage getPulseGaugeImage(final @NotNull RenderContext renderContext) throws RuntimeValueException {
        exception = null;

        ConfigDataObject config = getConfiguration();
        // A new image is built on every call; a RuntimeValueException from its constructor
        // propagates to the caller.
        pulseGaugeImage = new PulseGaugeImage(renderContext, config);

        // On a failed load, null is returned even though the pulseGaugeImage field already holds
        // the new image.
        if (!updateData(config, renderContext)) {
            return null;
        }

        return pulseGaugeImage;
    }

    protected BasePulseGauge getGauge(@NotNull ComponentContext componentContext) {
        exception = null;

        // The gauge is created once and reused; the 80x20 default size is replaced below whenever
        // a configuration exists.
        if (pulseGauge == null) {
            pulseGauge = new BasePulseGauge();
            pulseGauge.setPreferredSize(new Dimension(PREFERRED_WIDTH, PREFERRED_HEIGHT));
        }

        ConfigDataObject config = getConfiguration();
        if (config != null) {
            // get the overal component size
            ComponentSizing sizing = (ComponentSizing) config.get("sizing");
            // Checked only with assertions enabled; otherwise a null sizing fails with a
            // NullPointerException on the next line.
            assert sizing != null : "The value of sizing should not be null";

            Dimension size = new Dimension(sizing.getPreferredWidth(), sizing.getPreferredHeight());
            pulseGauge.setPreferredSize(size);
            pulseGauge.setSize(size);
            // A property failure is logged and recorded but does not stop the data update, which
            // may replace the recorded error with a non-null load error.
            try {
                pulseGauge.setProperties(componentContext, config, componentContext.getTheme());
            } catch (RuntimeValueException e) {
                exception = e;
                LOG.warn(e);
            }

            if (!updateData(config, componentContext)) {
                return null;
            }
        }

        return pulseGauge;
    }

    protected TimePlot getGraph(@NotNull ComponentContext componentContext) {
        if (graph == null) {
            // Created once and reused; each call only rebuilds graphConfig.
            graph = new TimePlot(null, false);
        }

        // Get the theme and a style
        Theme theme = componentContext.getTheme();
        ThemeObject pulseStyle = theme.get("wcf.gauge", "/theme/style[@name=\"pulse\"]");
        assert pulseStyle != null : "Missing style: pulse";

        // Look up the default history line color
        Color lineColor = pulseStyle.getColor();

        // Attempt to override with a user-defined color
        ConfigDataObject config = getConfiguration();
        // A configured history color overrides the theme's pulse color; a set value that is not a
        // Color is logged and the theme color is kept.
        if (config != null && config.isSet(HISTORY_COLOR)) {
            Color histLineColor = (Color) config.get(HISTORY_COLOR);

            if (histLineColor == null) {
                LOG.warn("Could not convert specified color  for Gauge arrow color to a Color.");
            } else {
                lineColor = histLineColor;
            }
        }

        // Create the time plot config and sub-objects
        ConfigType timePlotType = ConfigTypeRegistry.getType("component.wcf.chart.time-plot", "Root");
        assert timePlotType != null;
        // Builds the nested tree root → simpleMetricData → a one-element metricBindings list →
        // binding holding the metric and metricStyle.color.
        ConfigDataObject tpConfig = new ConfigDataObjectImpl(timePlotType);

        ConfigDataObject tpMetricDataNode = new ConfigDataObjectImpl(tpConfig.getType().getProperty(
                "simpleMetricData").getValueType());
        tpConfig.set("simpleMetricData", tpMetricDataNode);

        ConfigDataObject tpBindingCDO = new ConfigDataObjectImpl((tpMetricDataNode.getType()
                .getProperty("metricBindings")).getValueType());
        List<ConfigDataObject> tpConfigBindingList = new ArrayList<ConfigDataObject>();
        tpConfigBindingList.add(tpBindingCDO);
        tpMetricDataNode.set("metricBindings", tpConfigBindingList);

        // Binds the graph to the metric gaugeConfig held at its most recent load.
        tpBindingCDO.set("metric", new DataObjectRuntimeValueImpl(gaugeConfig.getMetric()));

        ConfigDataObject metricStyleCDO = new ConfigDataObjectImpl((tpBindingCDO.getType()
                .getProperty("metricStyle")).getValueType());
        tpBindingCDO.set("metricStyle", metricStyleCDO);
        metricStyleCDO.set("color", lineColor);

        // Add y-axis period min/max if available
        Number min = gaugeConfig.getPeriodMin();
        Number max = gaugeConfig.getPeriodMax();
        // A yAxis node is added only when at least one bound exists, reusing any node already on
        // the binding; each bound is written only if present.
        if (min != null || max != null) {
            ConfigProperty yAxisProp = tpBindingCDO.getType().getProperty("yAxis");
            ConfigDataObject yAxisCDO = (ConfigDataObject) tpBindingCDO.get(yAxisProp);
            if (yAxisCDO == null) {
                yAxisCDO = new ConfigDataObjectImpl(yAxisProp.getValueType());
                tpBindingCDO.set(yAxisProp, yAxisCDO);
            }
            if (max != null) {
                yAxisCDO.set("max", max);
            }
            if (min != null) {
                yAxisCDO.set("min", min);
            }
        }

        // Store the generated config
        this.graphConfig = tpConfig;

        return graph;
    }

    @Override
    public boolean isDataAvailable(@NotNull ComponentContext componentContext) throws DataException {
        return isRequiredDataAvailable(componentContext, METRIC_PROPERTY_NAME);
    }

    /**
     * Returns whether the gauge config loaded. On false the gauge and image are left unchanged.
     * Either way, a non-null error reported by gaugeConfig replaces exception.
     */
    private boolean updateData(@NotNull ConfigDataObject config, @NotNull ComponentContext componentContext) {
        boolean loaded = gaugeConfig.loadConfig(componentContext, config);
        Exception loadException = gaugeConfig.getException(componentContext);
        if (loadException != null) {
            exception = loadException;
        }

        // The period max is applied before updateSpeed so the speed ratio uses it. With max 200
        // and value 50, getCurrentSpeed sees 0.25 and returns 1; a value of 300 raises the image's
        // max to 300.
        if (loaded) {
            // grab the max, if available, and set the pulse gauge max value
            Number max = gaugeConfig.getPeriodMax();
            if (max != null) {
                if (pulseGauge != null) {
                    pulseGauge.setMaxValue(max.doubleValue());
                }

                if (pulseGaugeImage != null) {
                    pulseGaugeImage.setMaxValue(max.doubleValue());
                }
            }

            if (pulseGaugeImage != null) {
                pulseGaugeImage.updateSpeed(gaugeConfig.getValue());
            }

            if (pulseGauge != null) {
                pulseGauge.setValue(gaugeConfig.getValue());

                // If the user didn't set a color themselves, then attempt to find the fallback.
                if (!pulseGauge.isColorSet()) {
                    Color color = gaugeConfig.getColor(componentContext, null);

                    if (color != null) {
                        if (pulseGauge.isFade()) {
                            pulseGauge.setHeadColor(color);
                        } else {
                            pulseGauge.setHeadColor(color.brighter());
                            pulseGauge.setBackground(color.darker());
                        }
                    }
                }
            }
        }

        return loaded;
    }

    /**
     * Requires graph and graphConfig from an earlier getGraph call; with either unset this fails.
     */
    protected void prepareGraphForRender(final @NotNull ComponentContext componentContext, @NotNull final Dimension size) {
        // Reuse the graph, then set the configuration
        TimePlot timePlot = graph;
        timePlot.setSize(size);
        timePlot.initDefaults(componentContext, graphConfig);
        timePlot.setTimeRange(componentContext, null);
        // Set other chart area properties
        timePlot.getChartArea().setAxisBoundingBox(false);
        timePlot.setPlotAreaBGGradient(false);
        timePlot.getChartArea().getPlotArea().setOpaque(false);
        timePlot.setMarkLastPoint(markLastPoint);
        timePlot.setPointMarkerColorMode(pointMarkerColorMode);

        // A bad pointMarkerColor is only logged and the rest of the setup continues.
        try {
            timePlot.setPointMarkerPropertyColor(PropertyAccessor.getColor(componentContext, getConfiguration(), "pointMarkerColor"));
        } catch (RuntimeValueException rve) {
            LOG.warn("Exception evaluating pointMarkerColor property for pulse gauge", rve);
        }

        timePlot.setProperties(componentContext, graphConfig);
        timePlot.setSelection(false);
        // Turn off legend, titles
        timePlot.getLegend().setVisible(false);
        timePlot.getHeader().setVisible(false);
        timePlot.getFooter().setVisible(false);
        // Turn off axes
        timePlot.getChartArea().getXAxis(0).setVisible(false);
        timePlot.getChartArea().getYAxis(0).setVisible(false);

        // Put it in a layout that will allow us to specific layout hints for the plot area
        TimePlotLayout tpl = new TimePlotLayout();

        tpl.setHorizontalPadding(0);
        tpl.setVerticalPadding(0);

        timePlot.setLayout(tpl);
        // The chart area is hinted to fill the whole given size, with no padding from the layout.
        timePlot.setLayoutHints(timePlot.getChartArea(), new Rectangle(0, 0, size.width, size.height));

        // And the layout hints for the plot area
        PlotArea plotArea = timePlot.getChartArea().getPlotArea();
        if (markLastPoint) {
            // Leave room for the marker
            int dotSize = 2 + timePlot.getDataView(0).getChartStyle(0).getLineWidth();
            int pad = (dotSize + 1) / 2;

            plotArea.setLeft(pad);
            plotArea.setRight(pad);
            plotArea.setTop(pad + 1);
            plotArea.setBottom(pad + 1);
        } else {
            // Small gap to give room around border
            plotArea.setTop(1);
            plotArea.setBottom(1);
            plotArea.setLeft(0);
            plotArea.setRight(0);
        }
    }

    /**
     * Null when the latest getGauge or getPulseGaugeImage call hit no property or load error;
     * getGraph does not reset it.
     */
    public Exception getException() {
        return exception;
    }

    /**
     * Comes from gaugeConfig, so it reflects the most recent updateData load.
     */
    public SpecificTimeRange getSpecificTimeRange() {
        return gaugeConfig.getSpecificTimeRange();
    }
}

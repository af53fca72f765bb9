package com.raldaro.wcf.components.chart;

import com.raldaro.wcf.components.chart.metadata.ChartMetaData;
import com.raldaro.wcf.components.chart.metadata.DataIndexMetaData;
import com.raldaro.wcf.components.chart.metadata.TimelineMetaData;
import com.raldaro.wcf.components.chart.properties.BaseChart;
import com.raldaro.wcf.components.chart.properties.BoundsMethod;
import com.raldaro.wcf.components.chart.properties.ChartUtils;
import com.raldaro.wcf.components.chart.properties.ExtendedThreshold;
import com.raldaro.wcf.components.chart.properties.PaletteUpdateHelper;
import com.raldaro.wcf.components.chart.properties.PropertyUpdate;
import com.raldaro.wcf.components.chart.properties.ReportsExceptions;
import com.raldaro.wcf.components.chart.properties.SeriesData;
import com.raldaro.wcf.components.chart.properties.StyleContents;
import com.raldaro.wcf.components.chart.properties.SupportsTimeRange;
import com.raldaro.wcf.components.chart.util.NullFriendlyStack;
import com.raldaro.wcf.components.renderer.basic.RendererUtils;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.component.FragmentObjectCache;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.component.UserAgent;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.component.theme.Palette;
import com.raldaro.wcf.core.component.theme.Theme;
import com.raldaro.wcf.core.component.theme.ThemeObject;
import com.raldaro.wcf.core.context.ContextUtils;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigType;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigTypeRegistry;
import com.raldaro.wcf.core.module.config.wcfdo.EnumConfigType;
import com.raldaro.wcf.core.module.renderer.RendererManager;
import com.raldaro.wcf.core.timerange.CustomTimeRange;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.core.util.ColorUtils;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.jclass.chart.ChartDataView;
import com.raldaro.wcf.jclass.chart.ChartDataViewSeries;
import com.raldaro.wcf.jclass.chart.ChartText;
import com.raldaro.wcf.jclass.chart.JCAreaChartFormat;
import com.raldaro.wcf.jclass.chart.JCAxis;
import com.raldaro.wcf.jclass.chart.JCBarChartFormat;
import com.raldaro.wcf.jclass.chart.JCChartArea;
import com.raldaro.wcf.jclass.chart.JCChartLabel;
import com.raldaro.wcf.jclass.chart.JCChartLabelManager;
import com.raldaro.wcf.jclass.chart.JCChartStyle;
import com.raldaro.wcf.jclass.chart.JCDataIndex;
import com.raldaro.wcf.jclass.chart.JCEnvelope;
import com.raldaro.wcf.jclass.chart.JCFillStyle;
import com.raldaro.wcf.jclass.chart.JCLineStyle;
import com.raldaro.wcf.jclass.chart.JCMarker;
import com.raldaro.wcf.jclass.chart.JCPickItem;
import com.raldaro.wcf.jclass.chart.JCPlotChartFormat;
import com.raldaro.wcf.jclass.chart.JCThreshold;
import com.raldaro.wcf.jclass.chart.JCValueLabel;
import com.raldaro.wcf.jclass.chart.PlotArea;
import com.raldaro.wcf.jclass.schart.JCServerChart;
import com.raldaro.wcf.jclass.util.legend.JCLegend;
import com.raldaro.wcf.jclass.util.legend.JCLegendItem;
import com.raldaro.wcf.jclass.util.swing.encode.EncoderException;
import com.raldaro.wcf.jclass.util.swing.encode.JCEncodeComponent;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.util.ComponentUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Abstract class to encapsulate the shared implementation of a chart
 * Extends JClass JCServerChart in order to provide HTML rendering capabilities.
 */

public abstract class AbstractBaseChart extends JCServerChart
		implements BaseChart, SupportsTimeRange, ReportsExceptions {

	/**
	 * clearHiddenMetrics, hideMetrics and the icon renderers use this without a null check.
	 */
	protected AbstractChartComponent viewComponent;

	/**
	 * The distance from the line in pixels for a data value to be considered picked.
	 */
	public static final int LINE_PICK_TOLERANCE = 15;

	/**
	 * Request parameter names and values read by renderTooltipFragment.
	 */
	public static final String PICK_TYPE_URL_PARAM_NAME = "pickType";

	public static final String X_URL_PARAM_NAME = "x";
	public static final String Y_URL_PARAM_NAME = "y";

	public static final String PICK_TYPE_SERIES_VALUE = "pickSeries";
	public static final String PICK_TYPE_CHART_LABEL_VALUE = "pickChartLabel";
	public static final String PICK_TYPE_AXIS_VALUE = "pickAxis";

	private static final Log LOG = LogFactory.getLog(AbstractBaseChart.class);

	/**
	 * Do PNG encoding.
	 */
	public static final int ENCODE_AS_PNG = 1;
	/**
	 * Snapshot encoding.
	 */
	public static final int SNAPSHOT = 3;

	public static final int ENCODE_AS_GIF = 4;

	/**
	 * Component namespace, used when looking up chart Summary strings
	 */
	protected String namespace;

	/**
	 * Whether we're used in a portlet or as a fragment.
	 */
	protected boolean usedAsView;

	/**
	 * The bean holding all associated meta data.
	 */
	protected ChartMetaData metaData = new ChartMetaData();

	/**
	 * True if the component is is the current selection for it's view; false otherwise.
	 */
	protected boolean selection;

	/** 
	 * If true and the bounds method for the series in question is actual data values, 
	 * adjust the axis bounds to accommodate the values. 
	 */
	protected boolean honorBounds = true;

	/** 
	 * If not null, if the bounds method for the series in question is actual data values, 
	 * adjust the axis bounds to accommodate the values. 
	 */
	protected Boolean honorBoundsOverride;

	/**
	 * A baseline override for the bounds method that is used in place of the 
	 * existing value if it is not null.
	 */
	protected BoundsMethod boundsOverride;

	/**
	 * Override the default JClass legend with an external one under the chart if true.
	 */
	protected boolean externalLegend;

	/**
	 * The original time range.
	 */
	protected TimeRange originalTimeRange;

	/**
	 * The time range to be used the for the data from the data deliveries.
	 */
	protected TimeRange timeRange;

	/**
	 * True using "earliest" at the start of the time range.
	 */
	protected boolean timeRangeUsesEarliest;

	/**
	 * The earliest date that the data from the data deliveries has.
	 */
	protected Date earliestDate;

	/**
	 * The resolved, absolute time range that is used for the possible
	 * data deliveries.  Note that this is the time range directly from
	 * the toolbar or any general time range value.  In charts, the actual
	 * time range used when the chart type is array-based may be different
	 * from this.
	 */
	protected SpecificTimeRange originalSpecificTimeRange;

	/** 
	 * The resolved, absolute time range that is used by the delivery 
	 * framework's data manager.  This may be different from the time range used
	 * by the receiving data provider if the chart type uses array data, in 
	 * which case the range may have been adjusted to make it larger. 
	 */
	protected SpecificTimeRange specificTimeRange;

	/**
	 * The frozen resolved, absolute time range that is used by the delivery
	 * framework's data manger.  This is the same as specificTimeRange, but the
	 * beginning timestamp is not taken from a timer, so it does not change 
	 * over time.
	 */
	protected SpecificTimeRange frozenSpecificTimeRange;

	/** 
	 * The exceptions that occurred while preparing data. 
	 */
	protected List<Throwable> exceptions;


	/** A data renderer to render "null data" in the place of the chart (when there's no data for the entire time range) */
	protected DataRenderer nullRenderer;
	/** A data renderer to render "null data" in the place of the chart (when there's no data for the entire time range) */
	protected DataRenderer shortNullRenderer;
	/** A data renderer to render "null data" in the place of the chart (when there's data for only a portion of the time range) */
	protected DataRenderer partialNullRenderer;
	/** A data renderer to render "null data" in the place of the chart (when there's data for only a portion of the time range) */
	protected DataRenderer shortPartialNullRenderer;
	/** A data renderer to render errors in the place of the chart (when there's an actual error) */
	protected DataRenderer errorRenderer;
	/** A data renderer to render errors in the place of the chart (when there's an actual error) */
	protected DataRenderer shortErrorRenderer;

	/** Our base palette. */
	protected Palette chartPalette;

	/** The object responsible for updating our palette */
	protected PaletteUpdateHelper paletteUpdater;


	/** The style used to render the chart. */
	protected ThemeObject chartStyle;

	/** The style used to render the legend. */
	private ThemeObject legendStyle;

	/** The relationships between Envelope objects being charted and related global DataIndex objects */
	protected Map<JCEnvelope, JCDataIndex> envelopeDVRelationMap = new HashMap<JCEnvelope, JCDataIndex>();

	/** The relationships between Threshold objects being charted and related global DataIndex objects */
	protected Map<JCThreshold, JCDataIndex> thresholdDVRelationMap = new HashMap<JCThreshold, JCDataIndex>();

	/** The relationships between a Marker object being charted and a related global DataIndex object */
	protected Map<JCMarker, JCDataIndex> markerDIRelationMap = new HashMap<JCMarker, JCDataIndex>();


	/** A Map of JCDataIndex objects corresponding to data intentionally left blank -- to prevent the charting of error data. */
	protected Map<JCDataIndex, JCDataIndex> intentionallyBlankData;

	/** true if all data is null */
	protected boolean missingAllData = false;

	/** true if some data is null */
	protected boolean partialData = false;

	/** true if null data has been set via setSomeNullData() */
	protected boolean someNullData = false;

	/** Whether to show this component's data properties in the customizer. */
	protected boolean showCustomizerDataProperties;

	/** The color of the page background, used when no real background color has been set */
	protected Color pageBackground;

	/** The list of Envelopes to chart */
	protected List<JCEnvelope> envelopes;

	/** List of Threshold objects charted */
	protected List<JCThreshold> thresholds;


	/** Texts produced by the renderers, cached for painting */
	protected String nullRendererText,
			shortNullRendererText,
			partialNullRendererText,
			shortPartialNullRendererText,
			errorRendererText,
			shortErrorRendererText;

	/** Bytes of chart */
	protected ByteArrayOutputStream chartBytesOS;
	/** Content type of chart */
	protected String chartBytesContentType;

	/** The chart type. */
	protected String chartType = "plot";

	/** flag used to detect external legend's readiness */
	protected boolean externalLegendReadyToRender;

	/** Whether symbols should see drawn on the chart. */
	protected boolean showSymbol;

	/** Whether the customizer icon is always shown. */
	protected boolean showCustomizer;

	/** Whether to show this chart's chart types in the customizer. */
	protected boolean showChartTypesInCustomizer = true;

	/** Whether to show annotations on the x axis */
	protected boolean hideXAxisAnnotations;

	/** Whether to show annotations on the y axis */
	protected boolean hideYAxisAnnotations;

	/** Whether the chart requires the time range to have a specific granularity. */
	protected boolean requireGranularity = false;

	/** Whether to use chart-optimized colours for the Outline color scheme for area, bar and timeline charts. */
	protected boolean useColorOutline;

	/** Whether to show Y Axis for percentage utilization */
	protected boolean showPctYAxis;

	/** Whether to show th no data areas on the chart */
	protected boolean showNoDataAreas;

	/** Whether this chart uses auto drill down */
	protected boolean usingAutoDrilldown;

	/**
	 * Axis showing percentage values.
	 */
	protected JCAxis pctYAxis;

	/**
	 * The minimum time for all of the data. This currently only applies to array-based charts.
	 */
	protected Date timeMin;

	/**
	 * The maximum time for all of the data. This currently only applies to array-based charts.
	 */
	protected Date timeMax;

	/**
	 * The actual background color of the chart, accounting for overlays.
	 */
	protected Color realBackgroundColor;

	/**
	 * Color of the axis grid lines.
	 */
	protected Color axisGridColor;

	/** 
	 * The color to use for areas of the chart where no data exists.
	 * Can be null, in which case no color will be used. 
	 */ 
	protected Color noDataColor;

	/** Whether to turn on the x axis grid. */
	protected boolean showXGrid;

	/** Whether to turn on the y axis grid. */
	protected boolean showYGrid;

	/** Whether the plot area background is a gradient */
	protected boolean paBGGradient;                                 

	/**
	 * These attribute pairs are shared by every icon rendered, so the arrays must not be modified.
	 */
	private static final String[] MOUSE_OUT_ATTR = {"onmouseout", "ImageHover.mouseOut(event)"},
			CLASS_ZOOM_ICON_ATTR = {"class", "zoomIcon"},
			CLASS_CUSTOMIZE_ICON_ATTR = {"class", "customizerIcon"};

	/** Whether this chart has been zoomed. */
	private boolean zoomed;

	/** The time stamp most recently set for the last client-side render. */
	protected long renderStamp = 0l;

	/** 	the data object most recently set as automatically selected */
	private DataObject lastAutoSelectedMetric;

	// Lock objects for allowing concurrent use of component out of a portal.
	private final Object encodeLock = new Object();


	/**
	 * Constructor. Uses default value of true for the usedInPortlet parameter.
	 *
	 * @param viewComponent the view component that initiated the creation of this chart object, may be null
	 */
	protected AbstractBaseChart(AbstractChartComponent viewComponent) {
		this(viewComponent, true);
	}

	/**
	 * Constructor.
	 *
	 * @param viewComponent the view component that initiated the creation of this chart object, may be null
	 * @param usedInPortlet whether this chart is being used inside a portal or out of a fragment
	 */
	protected AbstractBaseChart(AbstractChartComponent viewComponent, boolean usedInPortlet) {
		// usedAsView decides the markup layout, the choice of renderers and legend visibility.
		this.viewComponent = viewComponent;
		usedAsView = usedInPortlet;
	}

	@Override
	public void clearHiddenMetrics() {
		viewComponent.clearHiddenMetrics();
	}

	@Override
	public void hideMetrics(@Nullable List<DataObject> metrics) {
		viewComponent.hideMetrics(metrics);
	}

	public void setZoomed(boolean zoomed) {
		this.zoomed = zoomed;
	}

	@Override
	public boolean isZoomed() {
		return this.zoomed;
	}

	/**
	 * Order matters here. The renderers are chosen before setInitConfig. The palette updater is
	 * built after it, because its style type depends on the effective chart type, which the
	 * configuration may change.
	 */
	public void initDefaults(ComponentContext componentContext, ConfigDataObject configuration) {

		Theme theme = componentContext.getTheme();

		chartStyle = theme.get("wcf.chart", "/theme/style[@name=\"chart\"]");
		legendStyle = theme.get("wcf.chart", "/theme/style[@name=\"chart-legend\"]");


		// The chart foreground and font are the fallback for the header, footer, plot area and
		// legend wherever their own style leaves a value out.
		Color foreground = chartStyle.getColor();
		Font chartFont = chartStyle.getFont();

		chartPalette = theme.getPalette("/theme/style[@name=\"componentPalette\"]");

		ThemeObject headerStyle = theme.get("wcf.chart", "/theme/style[@name=\"chart-header\"]");
		ThemeObject footerStyle = theme.get("wcf.chart", "/theme/style[@name=\"chart-footer\"]");

		setForeground(foreground);
		setFont(chartFont);
		getChartArea().setForeground(foreground);

		if (headerStyle != null) {

			Color headerForeground = headerStyle.getColor();
			if (headerForeground != null) {

				getHeader().setForeground(headerForeground);
			} else {

				getHeader().setForeground(foreground);
			}

			Font headerFont = headerStyle.getFont();

			if (headerFont != null) {

				getHeader().setFont(headerFont);
			} else {

				getHeader().setFont(chartFont);
			}
		} else {

			getHeader().setForeground(foreground);
			getHeader().setFont(chartFont);
		}
		if (footerStyle != null) {

			Color footerForeground = footerStyle.getColor();
			if (footerForeground != null) {

				getFooter().setForeground(footerForeground);
			} else {

				getFooter().setForeground(foreground);
			}
			Font footerFont = footerStyle.getFont();

			if (footerFont != null) {

				getFooter().setFont(footerFont);
			} else {

				getFooter().setFont(chartFont);
			}
		} else {

			getFooter().setForeground(foreground);
			getFooter().setFont(chartFont);
		}

		setOpaque(false);
		getHeader().setOpaque(false);
		getFooter().setOpaque(false);

		getChartArea().setOpaque(false);
		getChartArea().setFillOverAxisBoundingBox(true);

		ThemeObject plotAreaStyle = theme.get("wcf.chart", "/theme/style[@name=\"chart-plot-area\"]");
		if (plotAreaStyle != null) {
			Integer plotAreaBorderWidth = plotAreaStyle.getInteger("border-width");
			// A border width of 1 or more turns the axis bounding box on. Null or 0 turns it off.
			if (plotAreaBorderWidth != null && plotAreaBorderWidth >= 1) {
				getChartArea().setAxisBoundingBox(true);
			} else {
				getChartArea().setAxisBoundingBox(false);
			}

			Color plotAreaBoundingBoxColor = plotAreaStyle.getColor("border-color");
			if (plotAreaBoundingBoxColor != null) {
				getChartArea().getPlotArea().setForeground(plotAreaBoundingBoxColor);
			} else {
				getChartArea().getPlotArea().setForeground(getForeground());
			}

			Color plotAreaBackground = plotAreaStyle.getColor("background-color");
			// The plot area is opaque only when the theme gives it a background.
			// getRealPlotAreaBackgroundColor depends on this.
			if (plotAreaBackground != null) {
				getChartArea().getPlotArea().setBackground(plotAreaBackground);
				getChartArea().getPlotArea().setOpaque(true);
			} else {
				getChartArea().getPlotArea().setOpaque(false);
			}

			String plotAreaBackgroundIsGradient = plotAreaStyle.getString("use-gradients");
			if (plotAreaBackgroundIsGradient != null) {
				setPlotAreaBGGradient(Boolean.parseBoolean(plotAreaBackgroundIsGradient));
			} else {
				setPlotAreaBGGradient(false);
			}

		} else {
			getChartArea().setAxisBoundingBox(false);
			getChartArea().getPlotArea().setForeground(getForeground());
			getChartArea().getPlotArea().setOpaque(false);
			setPlotAreaBGGradient(false);
		}

		ThemeObject gridStyle = theme.get("wcf.chart", "/theme/style[@name=\"chart-grid\"]");
		if (gridStyle != null) {
			Color gridColor = gridStyle.getColor("color");
			setAxisGridColor(gridColor);
		}

		ThemeObject noDataAreaStyle = theme.get("wcf.chart", "/theme/style[@name=\"chart-no-data-area\"]");
		if (noDataAreaStyle != null) {
			Color ndColor = noDataAreaStyle.getColor("color");

			if (ndColor != null) {

				// When an opacity is given, it becomes the alpha of the no-data color.
				Float opacity = noDataAreaStyle.getFloat("opacity");

				if (opacity != null) {

					ndColor = ColorUtils.applyAlphaToColor(ndColor, opacity);
				}

				setNoDataColor(ndColor);
			}
		}

		// The portal-contents style is required. Its background becomes pageBackground, the
		// fallback for getRealBackgroundColor.
		ThemeObject portalContents = theme.get("/theme/public/style[@name=\"portal-contents\"]");
		assert portalContents != null : "Missing style portal-contents";
		pageBackground = portalContents.getColor("background-color");

		getHeader().setVisible(true);

		initLegendDefaults();

		setLocale(componentContext.getUserLocale());
		setAntiAliasing(1);

		// As a view, long and short texts both exist, and the short one is paintMessage's fallback
		// when the long one is too wide. Otherwise the main slots get the renderers built with
		// true as the third argument, and there is no fallback.
		if (usedAsView) {
			nullRenderer = RendererManager.getNullRenderer(componentContext, null, false, false);
			partialNullRenderer = RendererManager.getNullRenderer(componentContext, null, false, true);
			errorRenderer = RendererManager.getErrorRenderer(componentContext, null, false);
			shortNullRenderer = RendererManager.getNullRenderer(componentContext, null, true, false);
			shortPartialNullRenderer = RendererManager.getNullRenderer(componentContext, null, true, true);
			shortErrorRenderer = RendererManager.getErrorRenderer(componentContext, null, true);
		} else {
			nullRenderer = RendererManager.getNullRenderer(componentContext, null, true, false);
			partialNullRenderer = RendererManager.getNullRenderer(componentContext, null, true, true);
			errorRenderer = RendererManager.getErrorRenderer(componentContext, null, true);
			shortNullRenderer = null;
			shortPartialNullRenderer = null;
			shortErrorRenderer = null;
		}


		setInitConfig(componentContext, configuration);

		String ct = getEffectiveChartType();
		StyleContents.StyleType styleType = StyleContents.StyleType.fill;

		// Plot charts and an unset type use line styles. Every other type uses fill styles.
		if (ct == null || "plot".equals(ct)) {
			styleType = StyleContents.StyleType.line;
		}

		paletteUpdater = new PaletteUpdateHelper(styleType, chartPalette);
	}

	/**
	 * Set properties post-config.
	 *
	 * @param componentContext the component context
	 * @param configuration the configuration to set
	 */
	protected abstract void setInitConfig(ComponentContext componentContext, ConfigDataObject configuration);


	@Override
	public void initLegendDefaults() {

		// Initialize legend
		getLegend().setOpaque(false);

		// Set default legend font and color if we can gather this information from the theme.
		// If we fail, use the defaults provided by the JClass class when we created it.
		if (chartStyle != null) {

			// Legend color and font fall back to the chart style one value at a time. Without
			// chartStyle, the JClass defaults stay.
			if (legendStyle != null) {
				// theme gives us a legend style, so use that...
				Color legendForeground = legendStyle.getColor();

				if (legendForeground != null) {

					getLegend().setForeground(legendForeground);
				} else {

					getLegend().setForeground(chartStyle.getColor());
				}

				Font legendFont = legendStyle.getFont();

				if (legendFont != null) {

					getLegend().setFont(legendFont);
				} else {

					getLegend().setFont(chartStyle.getFont());
				}
			} else {
				// failing that, use the chart style
				getLegend().setForeground(chartStyle.getColor());
				getLegend().setFont(chartStyle.getFont());
			}
		}

		// set up legend to use same size for marker as text
		getLegend().setItemRenderMode(1);

		// legend is only visible when used as a view
		if (usedAsView) {

			getLegend().setVisible(true);
		} else {

			getLegend().setVisible(false);
		}
	}

	public void setProperties(ComponentContext componentContext, ConfigDataObject configuredProperties) {

		// Exceptions from an earlier pass are dropped before reconfiguring.
		exceptions = null;

		// With no configuration, setPropertiesPostConfig is skipped as well.
		if (configuredProperties == null) {

			namespace = null;
			return;
		}

		// keep track of the namespace for this component, so if needed we can look stuff up in the right locations
		namespace = configuredProperties.getNamespace();

		ConfigType rootConfigType = configuredProperties.getType();

		if (rootConfigType != null) {

			String errString = "root update handler class";
			String rootUpdateHandlerName = rootConfigType.getUpdateHandler();
			Object rootUpdateHandler = null;

			try {

				// When the handler class cannot be created, this is logged and the update skipped,
				// but setPropertiesPostConfig still runs.
				rootUpdateHandler = Class.forName(rootUpdateHandlerName).newInstance();
			} catch (ClassNotFoundException cnfe) {

				LOG.warn(errString + " not found", cnfe);
			} catch (ClassCastException cce) {

				LOG.warn(errString + " does not implement PropertyUpdate", cce);
			} catch (InstantiationException ie) {

				LOG.warn(errString + " could not be instantiated", ie);
			} catch (IllegalAccessException iae) {

				LOG.warn("Illegal access creating " + errString, iae);
			}

			// A handler that does not implement PropertyUpdate is skipped without a log entry.
			if (rootUpdateHandler != null && rootUpdateHandler instanceof PropertyUpdate) {

				PropertyUpdate propUpdate = (PropertyUpdate) rootUpdateHandler;
				propUpdate.update(componentContext, this, this, configuredProperties.getType(), configuredProperties.getContainmentProperty(), configuredProperties, null);
			}
		}

		setPropertiesPostConfig(componentContext);

	}

	@Override
	public boolean isShowSymbol() {
		return showSymbol;
	}

	@Override
	public void setShowSymbol(boolean showSymbol) {
		this.showSymbol = showSymbol;
	}


	@Override
	public boolean isHideXAxisAnnotations() {
		return this.hideXAxisAnnotations;
	}


	@Override
	public void setHideXAxisAnnotations(boolean hideXAxisAnnotations) {
		this.hideXAxisAnnotations = hideXAxisAnnotations;
	}


	@Override
	public boolean isHideYAxisAnnotations() {
		return this.hideYAxisAnnotations;
	}


	@Override
	public void setHideYAxisAnnotations(boolean hideYAxisAnnotations) {
		this.hideYAxisAnnotations = hideYAxisAnnotations;
	}

	@Override
	public boolean isShowPctYAxis() {
		return this.showPctYAxis;
	}


	@Override
	public void setShowPctYAxis(boolean showPctYAxis) {
		this.showPctYAxis = showPctYAxis;
	}


	@Override
	public boolean isShowNoDataAreas() {
		return this.showNoDataAreas;
	}


	@Override
	public void setShowNoDataAreas(boolean showNoDataAreas) {
		this.showNoDataAreas = showNoDataAreas;
	}

	@Override
	public JCAxis getPctYAxis() {
		return this.pctYAxis;
	}


	@Override
	public void setPctYAxis(JCAxis pctYAxis) {
		this.pctYAxis = pctYAxis;
	}

	/**
	 * to be called from setProperties with any this for the subclass
	 * to be able to tweak itself after the configure call
	 */
	protected void setPropertiesPostConfig(@NotNull ComponentContext componentContext) {
		// Chart types must be set first, because the pick tolerance is chosen from the type codes
		// set here.
		setChartTypeOnDataViews();
		setPickToleranceOnDataViews();
		// Adds the gradient threshold only when the plot area background is a gradient.
		setGradientThresholdOnPlotArea(false, null, null);
	}

	public void renderToHTML(@NotNull RenderContext renderContext, @NotNull Appendable out, String imageURL, FragmentObjectCache fragmentObjectCache, String fragmentCacheId, String componentId, List<String> siblingIds, int zoomLevel, JCEncodeComponent.Encoding encoding)
			throws IOException {

		// The chart is encoded only when the cache has no entry. On a hit the fragment handler
		// already holds the bytes, so only the markup is written.
		if (!fragmentObjectCache.contains(fragmentCacheId)) {

			// this chart has not been persisted into our fragment object cache, so render
			// and persist it.  We have to do this in order to write HTML later that includes
			// a chart image that uses a fragment handler to deliver the actual chart
			// png image.

			ByteArrayOutputStream chartOut = new ByteArrayOutputStream();
			String outputFormat = null;

			Exception chartException = null;

			if (encoding == JCEncodeComponent.PNG) {

				chartException = encodeChart(renderContext, chartOut, ENCODE_AS_PNG);
				outputFormat = "image/png";
			} else if (encoding == JCEncodeComponent.GIF) {

				chartException = encodeChart(renderContext, chartOut, ENCODE_AS_GIF);
				outputFormat = "image/gif";
			} else {
				// Any encoding other than PNG or GIF produces neither bytes nor markup.
				chartOut = null;
			}

			// After an encode failure the error heading is written, but the bytes are still stored
			// and the image markup still follows.
			if (chartException != null) {
				out.append(handleChartException(chartException));
			}

			if (chartOut != null) {

				writeChartBytes(fragmentObjectCache, fragmentCacheId, chartOut, outputFormat);
				renderHTML(renderContext, out, imageURL, null, componentId, siblingIds, zoomLevel, 0);
			}
		}
		// ... just render what has been persisted already.
		else {

			renderHTML(renderContext, out, imageURL, null, componentId, siblingIds, zoomLevel, 0);
		}
	}

	/**
	 * Whether or not this chart allows zooming (via mouse drag) to affect its data.
	 *
	 * @return true if this chart allows zooming to affect its data, false otherwise.
	 */
	protected abstract boolean allowZooming();

	/*
	 * Renders the chart image markup and writes the script that creates the
	 * client-side Chart object for it.
	 */
	public void renderHTML(@NotNull RenderContext renderContext, @NotNull Appendable out, String imageLookupURL, String path, String componentId, List<String> siblingIds, int zoomLevel, int timeZoomLevel)
			throws IOException {

		String chartName = "Chart" + componentId;
		String mapName = "ChartMap" + componentId;
		// The stamp is refreshed on every render and passed to the client as the stamp option.
		renderStamp = new Date().getTime();

		String contextPath = renderContext.getContextPath();

		// As a view the image sits in a fixed-size div with icons and an image map. Otherwise it
		// sits in a bare span.
		if (usedAsView) {
			out.append("<div id=\"").append(chartName).append("div\" ");
			out.append(" style=\" ");
			out.append(" width: ");
			out.append(String.valueOf(getWidth())).append("px; ");
			out.append(" height: ");
			out.append(String.valueOf(getHeight())).append("px; ");
			out.append("\">");
		} else {
			out.append("<span id=\"").append(chartName).append("div\">");
		}

		out.append("<img class=\"chartImage\" width=\"");
		out.append(String.valueOf(getWidth()));
		out.append("\" height=\"");
		out.append(String.valueOf(getHeight()));
		out.append("\"");

		// As a view the img shows a transparent placeholder, and the real image URL reaches the
		// client-side Chart object through the script below.
		if (usedAsView) {
			out.append(" usemap=\"#" + mapName + "\"");
			out.append(" src=\"" + contextPath + "/images/transparent.png\"");
		} else {

			// Without PNG support and outside secure mode, src stays transparent and the URL goes
			// into the AlphaImageLoader filter below. The filter condition is the same test, so
			// exactly one of the two carries the image URL.
			if (!(renderContext.getUserAgent().supports(UserAgent.Feature.png) || renderContext.isSecure())) {

				out.append(" src=\"" + renderContext.getContextPath() + "/images/transparent.png\"");
			} else {
				out.append(" src=\"");
				out.append(imageLookupURL);
				// Adds to an existing query string with & or starts one with ?.
				if (imageLookupURL.indexOf('?') == -1) {
					out.append("?");
				} else {
					out.append("&");
				}

				out.append("_part=chartImage&layout=true").
						append("&width=").append(String.valueOf(getWidth())).append("&height=").append(String.valueOf(getHeight())).append("\"");
			}

			out.append(" class=\"image-rendering\"");
		}

		out.append(" style=\"border: none;");

		if (usedAsView) {
			out.append(" display: block;");
		}
		out.append(" top: 0px; left: 0px;").append(" width: " + getWidth() + "px;").append(" height: " + getHeight() + "px;");

		if (!usedAsView && !renderContext.getUserAgent().supports(UserAgent.Feature.png) && !renderContext.isSecure()) {

			out.append(" filter:progid:DXImageTransform.Microsoft.AlphaImageLoader(").append("src='").append(imageLookupURL);
			if (imageLookupURL.indexOf('?') == -1) {
				out.append("?");
			} else {
				out.append("&");
			}
			out.append("width=").append(String.valueOf(getWidth())).append("&height=").append(String.valueOf(getHeight())).append("',sizingMethod='image');");
		}

		out.append("\"");
		out.append(" id=\"" + chartName + "\"");
		out.append("/>");

		if (usedAsView) {
			if (!renderContext.isReadOnly()) {
				renderChartIcons(renderContext, out);
			}
			out.append("</div>");
		} else {

			out.append("</span>");
		}

		// The image map holder is written only for editable views, and it starts with zero height.
		if (usedAsView && !renderContext.isReadOnly()) {
			// the image map holder, starting out with zero height
			out.append("<div id=\"").append(mapName).append("div\" style=\"height: 0px;\">");
			out.append("</div>");
		}

		// With no view component, no client-side Chart object is created.
		if (viewComponent != null) {
			// Write the script that instantiates the client-side chart object.
			Writer scriptOut = renderContext.getScriptOut();
			scriptOut.append("new Chart('").append(componentId);
			scriptOut.append("', '").append(chartName);
			scriptOut.append("', '").append(imageLookupURL);
			scriptOut.append("', '").append(imageLookupURL);
			scriptOut.append("', '").append(mapName);
			scriptOut.append("', ");
			scriptOut.append(String.valueOf(getWidth()));
			scriptOut.append(", ");
			scriptOut.append(String.valueOf(getHeight()));
			scriptOut.append(", ");
			scriptOut.append(String.valueOf(renderContext.isPrintFmt()));
			scriptOut.append(", ");
			scriptOut.append(String.valueOf(renderContext.isReadOnly()));
			scriptOut.append(", ");
			scriptOut.append(String.valueOf(renderContext.isSecure()));
			scriptOut.append(", {");
			scriptOut.append("path: \"");
			scriptOut.append(path);
			scriptOut.append("\", ");
			scriptOut.append("stamp: ");
			scriptOut.append(Long.toString(renderStamp));
			scriptOut.append(", ");
			scriptOut.append("customizerIconAlwaysShown: ");
			scriptOut.append(String.valueOf(isShowCustomizer()));
			scriptOut.append(", ");
			scriptOut.append("allowZooming: ");
			// Zooming is offered on the client only when the chart allows it, is used as a view,
			// and the page is not read-only.
			scriptOut.append(String.valueOf(allowZooming() && this.usedAsView && !renderContext.isReadOnly()));
			scriptOut.append(", ");
			scriptOut.append("zoomed: ");
			scriptOut.append(String.valueOf(zoomed));
			scriptOut.append(", ");
			scriptOut.append("zoomLevel: ");
			scriptOut.append(String.valueOf(zoomLevel));
			scriptOut.append(", ");
			scriptOut.append("timeZoomLevel: ");
			scriptOut.append(String.valueOf(timeZoomLevel));
			scriptOut.append(
					"},");


			// A null siblingIds is written as JavaScript null, and an empty list as [].
			if (siblingIds != null) {
				// Write the list of sibling IDs
				scriptOut.append("[");
				boolean firstTime = true;
				for (String sibId : siblingIds) {
					if (!firstTime) {
						scriptOut.append(",");
					}
					scriptOut.append("'");
					scriptOut.append(sibId);
					scriptOut.append("'");
					firstTime = false;
				}
				scriptOut.append("]");
			} else {
				scriptOut.append("null");
			}
			scriptOut.append(");\n");

		}
	}

	/**
	 * Render icons for the chart
	 *
	 * @param renderContext
	 * @param out
	 * @throws IOException
	 */
	protected void renderChartIcons(RenderContext renderContext, Appendable out)
			throws IOException {

		renderCustomizerIcon(renderContext, out);
		renderZoomIcons(renderContext, out);
	}

	/** 
	 * Render the customizer icon for the chart
	 * 
	 * @param renderContext
	 * @param out
	 * @throws IOException 
	 */
	protected void renderCustomizerIcon(RenderContext renderContext, Appendable out)
			throws IOException {

		// Read-only pages get no customizer icon. When showCustomizer is false the holder is still
		// written, but hidden.
		boolean outputCustomizerIcon = !renderContext.isReadOnly();

		// Output a holder for the divs

		if (outputCustomizerIcon) {

			out.append("<div class=\"chartIconHolder\" style=\"position: absolute;");

			if (!isShowCustomizer()) {
				out.append(" visibility: hidden;");
			}

			out.append("\">");

			// Customizer icon
			String themeUrl = renderContext.getTheme().getRequestUrl();
			String iconUrl = themeUrl + "/images/window-decorations/edit" + renderContext.getUserAgent().getImageExt();

			StringBuilder sb = new StringBuilder("Tooltip.setupFromText(this, '");

			I18n i18n = ConfigTypeRegistry.getI18N("component.wcf.chart");

			String title = i18n.getHtmlString(renderContext.getLocale(), "customizer");
			// The title is escaped because it sits inside a single-quoted JavaScript string.
			sb.append(StringEscapeUtils.escapeJavaScript(title));

			sb.append("'); ImageHover.mouseOver(event)");

			String[][] attrs = {CLASS_CUSTOMIZE_ICON_ATTR,
					{"onmouseover", sb.toString()},
					MOUSE_OUT_ATTR,
					{"onclick", "Component.forElement('" + viewComponent.getGuid() + "_componentBody').invokeCustomizer(event)"}};

			RenderUtils.renderImage(out, renderContext.getContextPath(), null, renderContext.getLocale(),
					iconUrl, null, viewComponent.getGuid() + "_chartCustomizerIcon", "10", "10", attrs);

			out.append("</div>");
		}
	}

	/** 
	 * Render the zoom icons for the chart
	 * 
	 * @param renderContext
	 * @param out
	 * @throws IOException 
	 */
	protected void renderZoomIcons(RenderContext renderContext, Appendable out)
			throws IOException {

		// The zoom toolbar is written only for charts that allow zooming, and it starts hidden.
		if (allowZooming()) {

			Theme imageTheme = renderContext.getTheme();

			// Output a zoom-icon "toolbar"

			out.append("<div class=\"zoomToolbar\" style=\"");

			// The toolbar starts out hidden
			out.append("visibility: hidden;");

			out.append(" background-image: url(");
			out.append(renderContext.getContextPath());
			out.append(imageTheme.getRequestUrl("wcf.chart") + "/images/zoom-toolbar-bg18" + renderContext.getUserAgent().getImageExt());
			out.append(");");


			out.append("\">");


			// previous zoom
			String prevZoomText = viewComponent.getI18n().getHtmlString(renderContext.getLocale(), "previousZoom");
			String prevZoomUrl = imageTheme.getRequestUrl("wcf.chart")
					+ "/images/zoom-prev16" + renderContext.getUserAgent().getImageExt();
			String[][] prevZoomAttrs = {CLASS_ZOOM_ICON_ATTR
					, {"onmouseover", "Tooltip.setupFromText(this, '" + StringEscapeUtils.escapeJavaScript(prevZoomText) + "')"}
					, MOUSE_OUT_ATTR
					, {"onclick", "Component.forElement('" + viewComponent.getGuid() + "_componentBody').prevZoom(event)"}
			};

			RenderUtils.renderImage(out, renderContext.getContextPath(), null, renderContext.getLocale(),
					prevZoomUrl, null, null, "16", "16", prevZoomAttrs);

			// reset zoom

			String resetZoomText = viewComponent.getI18n().getHtmlString(renderContext.getLocale(), "resetZoom");
			String resetZoomUrl = imageTheme.getRequestUrl("wcf.chart")
					+ "/images/zoom-reset16" + renderContext.getUserAgent().getImageExt();
			String[][] resetZoomAttrs = {CLASS_ZOOM_ICON_ATTR
					, {"onmouseover", "Tooltip.setupFromText(this, '" + StringEscapeUtils.escapeJavaScript(resetZoomText) + "')"}
					, MOUSE_OUT_ATTR
					, {"onclick", "Component.forElement('" + viewComponent.getGuid() + "_componentBody').resetZoom(event)"}
			};

			RenderUtils.renderImage(out, renderContext.getContextPath(), null, renderContext.getLocale(),
					resetZoomUrl, null, null, "16", "16", resetZoomAttrs);

			// update from zoom

			String updatePageZoomText = viewComponent.getI18n().getHtmlString(renderContext.getLocale(), "updatePageFromZoom");
			String updatePageZoomUrl = imageTheme.getRequestUrl("wcf.chart")
					+ "/images/zoom-updpage16" + renderContext.getUserAgent().getImageExt();
			String[][] updatePageZoomAttrs = {CLASS_ZOOM_ICON_ATTR
					, {"onmouseover", "Tooltip.setupFromText(this, '" + StringEscapeUtils.escapeJavaScript(updatePageZoomText) + "')"}
					, MOUSE_OUT_ATTR
					, {"onclick", "Component.forElement('" + viewComponent.getGuid() + "_componentBody').updatePageFromZoom(event)"}
			};

			RenderUtils.renderImage(out, renderContext.getContextPath(), null, renderContext.getLocale(),
					updatePageZoomUrl, null, null, "16", "16", updatePageZoomAttrs);

			out.append("</div>");
		}

	}

	protected Exception encodeChart(RenderContext renderContext, ByteArrayOutputStream chartOut) {

		return encodeChart(renderContext, chartOut, ENCODE_AS_PNG);

	}

	protected ActionCatalogue determineActions(ViewComponent chart) {

		ActionCatalogue actions = new ActionCatalogue();

		actions.hasMetricSelectionAction = chart.isActionDefined("selection");
		actions.hasTimelineSelectionAction = chart.isActionDefined("timelineSelection");
		// The chart-level flags combine the metric and timeline actions.
		// allowLegendMarkerSelection is left false here.
		actions.hasChartSelectionAction = (actions.hasMetricSelectionAction || actions.hasTimelineSelectionAction);
		actions.hasLegendSelectionAction = chart.isActionDefined("legendSelection");
		actions.hasViewSelectionAction = chart.isActionDefined("viewSelection");
		actions.hasAnnotationSelectionAction = chart.isActionDefined("annotationSelection");

		actions.hasMetricDwellAction = chart.isActionDefined("dwell");
		actions.hasTimelineDwellAction = chart.isActionDefined("timelineDwell");
		actions.hasChartDwellAction = (actions.hasMetricDwellAction || actions.hasTimelineDwellAction);
		actions.hasLegendDwellAction = chart.isActionDefined("legendDwell");
		actions.hasViewDwellAction = chart.isActionDefined("viewDwell");
		actions.hasAnnotationDwellAction = chart.isActionDefined("annotationDwell");

		return actions;
	}

	protected void writeChartBytes(FragmentObjectCache fragmentObjectCache, String fragmentCacheId, ByteArrayOutputStream chartOut, String contentType) {

		// With a cache and id, the bytes go into the cache. Otherwise they are held on this chart
		// for renderFragment.
		if (fragmentObjectCache != null && fragmentCacheId != null) {
			fragmentObjectCache.store(fragmentCacheId, chartOut.toByteArray(), contentType);
		} else {
			chartBytesContentType = contentType;
			chartBytesOS = chartOut;
		}
	}

	public static class ActionCatalogue {

		public boolean hasMetricSelectionAction;
		public boolean hasChartSelectionAction;
		public boolean hasTimelineSelectionAction;
		public boolean hasLegendSelectionAction;
		public boolean hasViewSelectionAction;
		public boolean hasAnnotationSelectionAction;
		public boolean hasMetricDwellAction;
		public boolean hasTimelineDwellAction;
		public boolean hasChartDwellAction;
		public boolean hasLegendDwellAction;
		public boolean hasViewDwellAction;
		public boolean hasAnnotationDwellAction;
		public boolean allowLegendMarkerSelection;
	}

	/** 
	 * Obtain the config type that represents the chart types available.
	 * Useful for populating a UI drop-down
	 * 
	 * @return the config type
	 */
	protected EnumConfigType getEnumChartType() {
		ConfigDataObject config = viewComponent.getConfiguration();
		ConfigType type = config.getType();
		ConfigProperty property = type.getProperty("chartType");
		ConfigType configType = property.getValueType();

		// Returns null when the chartType property's value type is not an enumeration.
		if (configType instanceof EnumConfigType) {

			return (EnumConfigType) configType;
		}

		return null;
	}

	/** 
	 * Set the visual type of this component's data views based on the chart type set elsewhere.
	 */
	protected void setChartTypeOnDataViews() {

		// Names map to codes as plot 0, area 8, stacking-area 12, bar 9 and stacking-bar 10. A
		// null type is treated as plot. Any other name leaves the view's code unchanged and sets
		// no outline.
		String ct = getEffectiveChartType();
		@SuppressWarnings("rawtypes")
		List dataViews = getDataView();

		for (Object dataView : dataViews) {

			ChartDataView cdv = (ChartDataView) dataView;

			// Don't change the chart type of a timeline data view.
			if (cdv.getChartType() == ChartDataView.TIMELINE) {
				// Timeline views keep their type whatever the chart type is.
				continue;
			}

			// default chart type will be "plot"
			if (ct == null || ct.equals("plot")) {

				cdv.setChartType(ChartDataView.PLOT);

				JCPlotChartFormat pcf = (JCPlotChartFormat) cdv.getChartFormat();

				pcf.setGeneralPathPlotUsed(true);

				// For plot charts, the y axis origin returns to its default.
				cdv.getYAxis().setOriginIsDefault(true);
			} else if (ct.equals("area")) {

				cdv.setChartType(ChartDataView.AREA);
			} else if (ct.equals("stacking-area")) {

				cdv.setChartType(ChartDataView.STACKING_AREA);
			} else if (ct.equals("bar")) {

				cdv.setChartType(ChartDataView.BAR);
			} else if (ct.equals("stacking-bar")) {

				cdv.setChartType(ChartDataView.STACKING_BAR);
			}

			// Set format attributes depending on chart type

			if ("area".equals(ct) || "stacking-area".equals(ct)) {

				// The outline style is set only for the area and bar families.
				JCAreaChartFormat acf = (JCAreaChartFormat) cdv.getChartFormat();
				acf.setOutlineStyle(1);
			} else if ("bar".equals(ct) || "stacking-bar".equals(ct)) {

				JCBarChartFormat bcf = (JCBarChartFormat) cdv.getChartFormat();
				bcf.setOutlineStyle(1);
			}
		}
	}

	/**
	 * Set the picking tolerance depending on chart type
	 */
	protected void setPickToleranceOnDataViews() {

		List dataViews = getDataView();

		for (Object dataView : dataViews) {

			ChartDataView cdv = (ChartDataView) dataView;

			// Bar views and code 7 get pick focus 1 and tolerance 10. Every other view uses
			// LINE_PICK_TOLERANCE, the same 15 pixels pickChartAreaLabel tests line-like picks
			// against.
			if (cdv.getChartType() == ChartDataView.BAR ||
					cdv.getChartType() == 7) {

				cdv.setPickFocus(1);
				cdv.setPickTolerance(10);
			} else {

				cdv.setPickFocus(0);
				cdv.setPickTolerance(LINE_PICK_TOLERANCE);
			}
		}

	}

	/**
	 * Set a gradient threshold for the chart area to be used when it's turned on in the customizer
	 *
	 * @param flip
	 * @param start the beginning time
	 * @param end the ending time
	 */
	protected void setGradientThresholdOnPlotArea(boolean flip, Date start, Date end) {

		if (isPlotAreaBGGradient()) {

			addGradientThreshold(false, null, null, null, null, false);
		}
	}

	@Override
	public void addGradientThreshold(boolean onXAxis, Double startVal, Double endVal, Color bottomColor, Color topColor, boolean flipDefaultColors) {

		// By default, bottom is the plot area background and top is the real background;
		// flipDefaultColors swaps them. Colors that are passed in are always kept.
		if (bottomColor == null) {

			if (flipDefaultColors) {

				bottomColor = getRealBackgroundColor();
			} else {

				bottomColor = getRealPlotAreaBackgroundColor(null);
			}
		}

		if (topColor == null) {

			if (flipDefaultColors) {

				topColor = getRealPlotAreaBackgroundColor(null);
			} else {

				topColor = getRealBackgroundColor();
			}
		}

		// If either color is still null, no threshold is added.
		if (bottomColor != null && topColor != null) {

			// Set the chart area to show a gradient.
			JCFillStyle gradientFillStyle = new JCFillStyle(topColor, bottomColor, 1);

			// Missing bounds default to the full double range so the threshold
			// covers the whole plot area.
			if (startVal == null) {

				// -Double.MAX_VALUE is the most negative double (Double.MIN_VALUE is positive), so
				// a missing bound covers every value.
				startVal = -Double.MAX_VALUE;
			}
			if (endVal == null) {

				endVal = Double.MAX_VALUE;
			}

			// add a compound threshold over the entire plot area
			JCThreshold gradientThreshold = new JCThreshold(null, startVal, endVal, !onXAxis, gradientFillStyle, null, null, false);
			// Inserted at index 0 of data view 0, ahead of any thresholds already there.
			getDataView(0).addThreshold(0, gradientThreshold);
		}
	}

	/**
	 * add a solid color threshold to the default data view
	 *
	 * @param onXAxis whether the threshold range lies on the x axis
	 * @param startVal the start value, or null for unbounded
	 * @param endVal the end value, or null for unbounded
	 * @param color
	 */
	@Override
	public void addSolidThreshold(boolean onXAxis, Double startVal, Double endVal, @NotNull Color color) {

		JCFillStyle fstyle = new JCFillStyle(color, 1);

		// Same unbounded defaults as addGradientThreshold. pickLabelFromThreshold shows these
		// values as unbounded.
		if (startVal == null) {

			startVal = -Double.MAX_VALUE;
		}
		if (endVal == null) {

			endVal = Double.MAX_VALUE;
		}

		// add a compound threshold over the entire plot area
		JCThreshold gradientThreshold = new JCThreshold(null, startVal, endVal, !onXAxis, fstyle, null, null, false);
		getDataView(0).addThreshold(0, gradientThreshold);
	}

	public void renderFragment(FragmentContext fragmentContext)
			throws IOException {

		// chartBytesOS is set only by writeChartBytes, and only when no fragment cache or cache id
		// was given.
		if (chartBytesOS == null) {

			LOG.error("Error rendering chart image as fragment -- no image output stream");
			return;
		}

		try {

			fragmentContext.renderBinary(chartBytesContentType, chartBytesOS.toByteArray());
		} catch (IOException ioe) {

			LOG.error("Error rendering chart image as fragment", ioe);
		}
	}

	public void renderTooltipFragment(FragmentContext fragmentContext)
			throws IOException {

		// An absent or unknown pick type writes nothing. A known type with no label writes an
		// empty body.
		String pickType = fragmentContext.getParameter(PICK_TYPE_URL_PARAM_NAME);
		if (pickType == null) {
			return;
		}

		if (pickType.equals(PICK_TYPE_SERIES_VALUE) || pickType.equals(PICK_TYPE_AXIS_VALUE)
				|| pickType.equals(PICK_TYPE_CHART_LABEL_VALUE)) {

			Writer writer = fragmentContext.getOut();

			String xstring = fragmentContext.getParameter(X_URL_PARAM_NAME);
			String ystring = fragmentContext.getParameter(Y_URL_PARAM_NAME);

			// Missing coordinates default to 0. Non-numeric text makes Integer.parseInt throw
			// NumberFormatException.
			int x = 0;
			if (xstring != null) {
				x = Integer.parseInt(xstring);
			}

			int y = 0;
			if (ystring != null) {
				y = Integer.parseInt(ystring);
			}

			String label = null;

			if (pickType.equals(PICK_TYPE_SERIES_VALUE)) {
				label = pickLabel(x, y, fragmentContext);
			} else if (pickType.equals(PICK_TYPE_AXIS_VALUE)) {
				label = pickAxisLabel(x, y);
			} else if (pickType.equals(PICK_TYPE_CHART_LABEL_VALUE)) {
				label = pickAnnotationLabel(x, y, fragmentContext);
			}
			if (label != null) {

				writer.write(label);
			} else {

				writer.write("");
			}
		}
	}

	protected void preLayout(ComponentContext renderContext) {

		// If the width and/or height is still zero, fall back to the preferred size.
		Dimension preferredSize = getPreferredSize();

		// Only a dimension that is zero is replaced by the preferred size.
		if (getWidth() == 0 && getHeight() == 0) {

			setSize((int) preferredSize.getWidth(), (int) preferredSize.getHeight());
		} else if (getWidth() == 0) {

			setSize((int) preferredSize.getWidth(), getHeight());
		} else if (getHeight() == 0) {

			setSize(getWidth(), (int) preferredSize.getHeight());
		}

		// The texts are cached here for serverPaint, which receives only a Graphics.
		if (nullRenderer != null) {
			nullRendererText = nullRenderer.getRenderedText(renderContext, null);
		}
		if (partialNullRenderer != null) {
			partialNullRendererText = partialNullRenderer.getRenderedText(renderContext, null);
		}
		if (shortNullRenderer != null) {
			shortNullRendererText = shortNullRenderer.getRenderedText(renderContext, null);
		}
		if (shortPartialNullRenderer != null) {
			shortPartialNullRendererText = shortPartialNullRenderer.getRenderedText(renderContext, null);
		}
		if (exceptions != null) {

			if (errorRenderer != null) {
				// A single exception is passed on its own, and several are passed as the list.
				if (exceptions.size() == 1) {
					errorRendererText = errorRenderer.getRenderedText(renderContext, exceptions.get(0));
				} else {
					errorRendererText = errorRenderer.getRenderedText(renderContext, exceptions);
				}
			}

			if (shortErrorRenderer != null) {
				if (exceptions.size() == 1) {
					shortErrorRendererText = shortErrorRenderer.getRenderedText(renderContext, exceptions.get(0));
				} else {
					shortErrorRendererText = shortErrorRenderer.getRenderedText(renderContext, exceptions);
				}

			}
		}
		// checkEmpty sets missingAllData, which handleMissingAllData reads. checkAxisBounds runs
		// after doLayout.
		checkEmpty(renderContext);
		doLayout();
		checkAxisBounds();
		this.handleMissingAllData();

		ChartUtils.tweakXAxisPlacement(this);
	}

	/**
	 * Hook method called before the chart is encoded.
	 */
	protected void preRender(RenderContext renderContext) {

	}

	/**
	 * Encode the chart. A render context is supplied for use by subclasses, which might need the I18n so they can
	 * use resources from other bundles.
	 *
	 * @param context the render context
	 * @param chartOut the output stream where the chart will be encoded
	 * @param encodeAction the action code for the encode
	 * @return any exception that was thrown
	 */
	protected Exception encodeChart(RenderContext context, ByteArrayOutputStream chartOut, int encodeAction) {

		final Exception exc;

		// preRender, the encode and postRender run as one unit under encodeLock. Concurrent
		// callers therefore cannot interleave the hooks of this shared chart.
		synchronized (encodeLock) {

			preRender(context);
			exc = doEncode(encodeAction, this, chartOut);

			if (chartOut != null) {

				try {
					chartOut.flush();
					chartOut.close();
				} catch (IOException ioe) {
					// A failure while closing the stream is recorded through addException rather
					// than returned. Only the encode exception is returned.
					addException(ioe);
				}
			}
			postRender(context);
		}

		return exc;
	}

	/**
	 * Do the actual chart encode.
	 *
	 * @param encodeAction the action code for the encode
	 * @param chart the JCServerChart that is getting encoded
	 * @param chartOut the OutputStream to use
	 * @return exceptions thrown during encode/snapshot.  If none, this will be null.
	 */
	protected Exception doEncode(int encodeAction, JCServerChart chart, OutputStream chartOut) {

		// Returns null on success, and also for any action code other than PNG or GIF.
		Exception exception = null;

		// PNG -- JCServerChart throws either EncoderException (runtime) or IOException
		if (encodeAction == ENCODE_AS_PNG) {

			try {

				chart.encodeWithExceptions(ComponentUtils.getPNGEncoder(), chartOut);
			} catch (EncoderException ee) {

				exception = ee;
			} catch (IOException ioe) {

				exception = ioe;
			}
		} else if (encodeAction == ENCODE_AS_GIF) {


			try {

				chart.encodeWithExceptions(JCEncodeComponent.GIF, chartOut);
			} catch (EncoderException ee) {

				exception = ee;
			} catch (IOException ioe) {

				exception = ioe;
			}

		} else if (encodeAction == SNAPSHOT) {

			// SNAPSHOT writes nothing to chartOut.
			chart.snapshot();
		}

		return exception;
	}

	/**
	 * When all data is missing, change the annotation method of the Y axes
	 */
	protected void handleMissingAllData() {

		// Changes every y axis of every view, and only when all data is missing.
		if (missingAllData) {
			List<ChartDataView> views = getDataView();
			if (views != null && !views.isEmpty()) {
				for (ChartDataView view : views) {
					view.getYAxis().setAnnotationMethod(1);
				}
			}
		}
	}

	/**
	 * Hook method that is called after the chart has been encoded.
	 *
	 * @param componentContext the component context
	 */
	protected void postRender(ComponentContext componentContext) {
	}

	/**
	 * Handle an exception occurring with a JClass chart at render time.  For the JSP API we are to render HTML back to the client.
	 * <p/>
	 * Our implementation just returns and HTML error message.
	 *
	 * @param e the exception that occurred
	 * @return the HTML to write for the error that occurred
	 */
	protected String handleChartException(Exception e) {

		StringBuilder htmlBuffer = new StringBuilder(256);
		htmlBuffer.append("<h2>");
		htmlBuffer.append(e.getMessage());
		htmlBuffer.append("</h2>");

		LOG.error("JClass Chart exception caught", e);

		return htmlBuffer.toString();
	}

	/**
	 * Handle an exception occurring with a JClass chart while it was being initialized.
	 * Our default implementation just logs the exception.
	 *
	 * @param e the exception that occurred
	 */
	protected void handleChartInitException(Exception e) {

		LOG.error("Error Initializing JClass Chart", e);
	}


	/**
	 * Get the bean holding all associated meta data.
	 */
	@Override
	public ChartMetaData getMetaData() {

		return metaData;
	}


	/**
	 * See setHonorBounds for documentation.
	 */
	@Override
	public boolean getHonorBounds() {

		// Once setHonorBoundsOverride has been called, the override always wins.
		if (honorBoundsOverride != null) {
			return honorBoundsOverride;
		}

		return honorBounds;
	}

	/**
	 * If true and the bounds method for the series in question is actual data values, 
	 * adjust the axis bounds to accommodate the values.
	 * 
	 * This is used if the data range is wider than the axis range.
	 * 
	 * @param honorBounds the honorBounds to set
	 */
	@Override
	public void setHonorBounds(boolean honorBounds) {

		this.honorBounds = honorBounds;
	}

	/**
	 * Sets the honor bounds override, which takes precedence over the honor bounds value.
	 *
	 * @param honorBounds true to honor data bounds
	 */
	public void setHonorBoundsOverride(boolean honorBounds) {

		// The value is boxed, so this setter can never restore the null, no-override state.
		this.honorBoundsOverride = honorBounds;
	}

	/**
	 * Set a bounds method override.
	 *
	 * @param bounds the bounds method
	 */
	public void setBoundsOverride(@Nullable BoundsMethod bounds) {

		this.boundsOverride = bounds;
	}

	/**
	 * @return A bounds method override
	 */
	@Override
	@Nullable
	public BoundsMethod getBoundsOverride() {

		return boundsOverride;
	}

	/**
	 * Get the time range used for the data deliveries.
	 *
	 * @return the time range for the data deliveries, maybe null.
	 */
	@Override
	public TimeRange getTimeRange() {

		return timeRange;
	}

	/**
	 * Get whether this chart used earliest.
	 *
	 * @return true if this chart used earliest; false otherwise
	 */
	@Override
	public boolean doesTimeRangeUseEarliest() {
		return timeRangeUsesEarliest;
	}

	/**
	 * Set the earliest date that this data series used.
	 *
	 * @param earliestDate the earliest date of the data series
	 */
	public void setEarliestDate(Date earliestDate) {
		this.earliestDate = earliestDate;
	}

	/**
	 * Get the earliest date that this data series used.
	 *
	 * @return  the earliest date that this data series used
	 */
	@Override
	public Date getEarliestDate() {
		return earliestDate;
	}

	/**
	 * Perform any processing on the configuration and the requested time range in order to
	 * determine the earliest date, which may be different than the originally configured
	 * time range.
	 *
	 * @param config the config data object
	 * @return an earliest date, or null if there is no earliest date
	 */
	public Date calcEarliestDate(@NotNull ComponentContext componentContext, ConfigDataObject config) {

		return null;
	}

	/**
	 * Set the time range that will be used fhen fetching the data.
	 *
	 * @param componentContext the component context
	 * @param timeDimensions A list of time dimension pairs (start and end)
	 */
	public void setTimeRange(@NotNull ComponentContext componentContext, List<Pair<Date, Date>> timeDimensions) {

		// Order matters: usesEarliest is needed for both specific ranges, and timeRange feeds
		// specificTimeRange. originalSpecificTimeRange is built from the context's range, not the
		// working one.
		originalTimeRange = componentContext.getTimeRange();
		timeRangeUsesEarliest = determineTimeRangeUsesEarliest(componentContext);
		timeRange = determineTimeRange(componentContext, timeDimensions);
		specificTimeRange = determineSpecificTimeRange(componentContext, timeRange, timeRangeUsesEarliest);
		originalSpecificTimeRange = determineSpecificTimeRange(componentContext, componentContext.getTimeRange(), timeRangeUsesEarliest);

		// The frozen copy is taken from specificTimeRange.
		frozenSpecificTimeRange = TimeRangeUtils.freeze(specificTimeRange, componentContext);
	}


	/**
	 * Determine whether this chart originally used earliest.
	 *
	 * @param componentContext the component context
	 * @return true if this chart originally used earliest; false otherwise
	 */
	protected boolean determineTimeRangeUsesEarliest(ComponentContext componentContext) {

		TimeRange workingTimeRange = componentContext.getTimeRange();
		return workingTimeRange.startsWithEarliestTime();
	}

	/**
	 * Determines the time range that will be used fhen fetching the data,
	 * based on the given component context, and set of time dimensions.
	 *
	 * @param componentContext the component context
	 * @param timeDimensions A list of time dimension pairs (start and end)
	 * @return the time range that will be used fhen fetching the data
	 */
	protected TimeRange determineTimeRange(ComponentContext componentContext, List<Pair<Date, Date>> timeDimensions) {

		TimeRange workingTimeRange =
				AbstractChartComponent.getWorkingTimeRange(componentContext, this, timeDimensions);

		// A raw working range (granularity -1) gets -2L as the first argument when granularity is
		// required or the data is array-based. Otherwise null is passed. Both calls pass
		// getMaxPoints.
		boolean isRaw = workingTimeRange.getGranularity() == -1L;
		if ((isRequireTimeRangeGranularity() || isArrayData()) && isRaw) {

			return workingTimeRange.getInstance(-2L, getMaxPoints());
		}

		return workingTimeRange.getInstance(null, getMaxPoints());
	}

	/**
	 * Determine the time range that will be used by the delivery
	 * framework's data manager, based on the given time range and earliest rules.
	 *
	 * @param componentContext the component context
	 * @param tr The time range that is used for the possible
	 * data deliveries
	 * @param usesEarliest Whether this chart used earliest
	 */
	protected SpecificTimeRange determineSpecificTimeRange(ComponentContext componentContext,
			TimeRange tr,
			boolean usesEarliest) {

		// The earliest date applies only to array data. setEarliestDate must run before
		// setTimeRange for it to take effect.
		if (usesEarliest && isArrayData()) {

			return createSpecificTimeRange(componentContext, tr, getEarliestDate());
		} else {

			return createSpecificTimeRange(componentContext, tr, null);
		}
	}

	/**
	 * Create a specific time range, based on the given time range and
	 * earliest date.
	 *
	 * @param componentContext the component context
	 * @param thisTimeRange The time range that is used for the possible
	 * data deliveries
	 * @param thisEarliestDate The earliest date for this chart
	 */
	public SpecificTimeRange createSpecificTimeRange(ComponentContext componentContext,
			TimeRange thisTimeRange,
			Date thisEarliestDate) {

		Calendar timestamp = componentContext.getTimestamp();
		SpecificTimeRange str;

		// Only a CustomTimeRange takes the earliest date. The Date is copied, so later changes to
		// the caller's object do not reach the range.
		if (thisTimeRange instanceof CustomTimeRange &&
				thisEarliestDate != null) {
			str = ((CustomTimeRange) thisTimeRange).createTimeRange(timestamp.getTime(), new Date(thisEarliestDate.getTime()));
		} else {
			str = thisTimeRange.createTimeRange(timestamp);
		}
		return str;
	}

	/**
	 * Get the original time range, without any earliest changes.
	 *
	 * @return the time range for the data deliveries, maybe null.
	 */
	public TimeRange getOriginalTimeRange() {

		return originalTimeRange;
	}

	/**
	 * Get the time range used for the data deliveries.
	 *
	 * @return the time range for the data deliveries, maybe null.
	 */
	@Override
	public SpecificTimeRange getSpecificTimeRange() {

		return specificTimeRange;
	}

	/**
	 * Get the original time range used for the data deliveries, without
	 * any earliest modifications.
	 *
	 * @return the time range for the data deliveries, maybe null.
	 */
	@Override
	public SpecificTimeRange getOriginalSpecificTimeRange() {

		return originalSpecificTimeRange;
	}

	/**
	 * Get the frozen time range used for the data deliveries.  This is the same as the
	 * regular specific time range but the beginning timestamp has been frozen so it does not vary.
	 *
	 * @return the frozen time range for the data deliveries, maybe null.
	 */
	public SpecificTimeRange getFrozenSpecificTimeRange() {

		return frozenSpecificTimeRange;
	}

	/**
	 * Whether the data for the chart is using array data or not. We assume most chart types do not until
	 * proven otherwise.  If they do, they can override this method.
	 *
	 * @return true is this component uses array data.
	 */
	@Override
	public boolean isArrayData() {

		// stacking-area, bar and stacking-bar are array-based. Plot, area, null and any other name
		// are not.
		String ct = getEffectiveChartType();

		if (ct == null || ct.equals("plot") || ct.equals("area")) {
			return false;
		} else if (ct.equals("stacking-area") || ct.equals("bar") || ct.equals("stacking-bar")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Whether the time range should be adjusted: only when used as a view and the chart type is
	 * plot, area or stacking-area.
	 *
	 * @return true if the time range should be adjusted
	 */
	public boolean isAdjustTimeRange() {

		String ct = getEffectiveChartType();
		return usedAsView && (ct == null || ct.equals("plot") || ct.equals("area") || ct.equals("stacking-area"));
	}

	/**
	 * is used by the view as well as the renderer to display the markers properly on the x axis
	 *
	 * @return true if chart type is stacking-bar or grouping-bar
	 */
	@Override
	public boolean isAdjustTimeAxis() {

		String ct = getEffectiveChartType();
		return "bar".equals(ct) || "stacking-bar".equals(ct);
	}

	/**
	 * Whether zero-valued samples are ignored; true for the bar chart types.
	 */
	@Override
	public boolean isIgnoreZeroSamples() {

		String ct = getEffectiveChartType();
		return ("bar".equals(ct) || "stacking-bar".equals(ct));
	}

	public DataRenderer getNullRenderer() {
		// The long and short renderers are created together, lazily, with no context.
		if (nullRenderer == null) {
			nullRenderer = RendererManager.getNullRenderer(null, null, false, false);
			shortNullRenderer = RendererManager.getNullRenderer(null, null, true, false);
		}
		return nullRenderer;
	}

	/**
	 * Set the default null renderer for the chart.  If null, no renderer will be used.
	 *
	 * @param nullRenderer defines the look of null data
	 */
	@Override
	public void setNullRenderer(DataRenderer nullRenderer) {
		this.nullRenderer = nullRenderer;
		// Setting a renderer clears its short counterpart, so paintMessage has no fallback text
		// for it.
		shortNullRenderer = null;
	}

	public DataRenderer getPartialNullRenderer() {
		if (partialNullRenderer == null) {
			partialNullRenderer = RendererManager.getNullRenderer(null, null, false, true);
			shortPartialNullRenderer = RendererManager.getNullRenderer(null, null, true, true);
		}
		return partialNullRenderer;
	}

	/**
	 * Set the default partial null renderer for the chart.  If null, no renderer will be used.
	 *
	 * @param partialNullRenderer defines the look of null data (at least for certain data sets)
	 */
	@Override
	public void setPartialNullRenderer(DataRenderer partialNullRenderer) {
		this.partialNullRenderer = partialNullRenderer;
		shortPartialNullRenderer = null;
	}

	public DataRenderer getErrorRenderer() {
		if (errorRenderer == null) {
			errorRenderer = RendererManager.getErrorRenderer(null, null, false);
			shortErrorRenderer = RendererManager.getErrorRenderer(null, null, true);
		}
		return errorRenderer;
	}

	/**
	 * Set the default renderer to use for chart-wide exceptions.  If null, no renderer will be used.
	 *
	 * @param errorRenderer defines the look of errors (used when not using a portlet)
	 */
	@Override
	public void setErrorRenderer(DataRenderer errorRenderer) {
		this.errorRenderer = errorRenderer;
		shortErrorRenderer = null;
	}

	/**
	 * Get our base palette.
	 *
	 * @return our base palette.
	 */
	@Override
	public Palette getPalette() {
		return chartPalette;
	}

	/**
	 * Get our paletteUpdater.
	 *
	 * @return our palette updater
	 */
	@Override
	public PaletteUpdateHelper getPaletteUpdater() {
		return paletteUpdater;
	}

	@Override
	public void serverPaint(Graphics igc) {

		super.serverPaint(igc);

		// Only one message is painted, in this priority: errors, then all data missing, then
		// partial data.
		if (exceptions != null) {
			paintMessage(igc, errorRendererText, shortErrorRendererText);
		} else if (missingAllData) {
			paintMessage(igc, nullRendererText, shortNullRendererText);
		} else if (partialData) {
			paintMessage(igc, partialNullRendererText, shortPartialNullRendererText);
		}
	}

	/**
	 * Paint a message replacing the chart contents.  Handles the newline character ("\n") and falls back
	 * to the backup message if the first message is too wide.
	 *
	 * @param gc the graphics context
	 * @param message the message to paint
	 * @param backupMessage the backup message to paint to overcome the fact that the first message is too large
	 */
	protected void paintMessage(Graphics gc, String message, String backupMessage) {

		if (message == null) {
			return;
		}

		JCChartArea thisChartArea = getChartArea();
		PlotArea plotArea = thisChartArea.getPlotArea();

		final int margin = 3;

		// Usable plot size is the chart area minus the plot insets and a 3-pixel margin on each
		// side. Example: chart area width 400, plot left 50 and right 20 give 400 - 20 - 50 - 6 =
		// 324.
		int plotWidth = thisChartArea.getWidth() - plotArea.getRight() - plotArea.getLeft() - (margin * 2);
		int plotHeight = thisChartArea.getHeight() - plotArea.getBottom() - plotArea.getTop() - (margin * 2);
		int plotX = thisChartArea.getX() + plotArea.getLeft() + margin;
		int plotY = thisChartArea.getY() + plotArea.getTop() + margin;

		// Everything below is drawn relative to the plot area's inner corner. The translation and
		// clip are undone at the end, so the caller's Graphics is left as it was.
		gc.translate(plotX, plotY);

		Font ourFont = getFont();
		gc.setFont(ourFont);

		gc.setColor(new Color(128, 128, 128));

		// Tabs become four spaces before measuring, so the measured width matches what is drawn.
		String ourMessage = message.replaceAll("\t", "    ");

		Dimension messageSize = getMessageSize(gc, ourMessage);

		// The backup text is tried only when the main text is too wide. Height is not checked, and
		// the backup is used even if it is still too wide.
		if (backupMessage != null) {

			if ((int) Math.ceil(messageSize.getWidth()) > plotWidth) {

				ourMessage = backupMessage.replaceAll("\t", "    ");
				messageSize = getMessageSize(gc, ourMessage);
			}
		}

		int textBlockWidth = (int) Math.ceil(messageSize.getWidth());
		int textBlockHeight = (int) Math.ceil(messageSize.getHeight());

		int textBlockX;
		// A block that fits is centred. Example: plotWidth 324 and block width 200 give x = 62. A
		// block that does not fit starts at the edge, and the clip cuts it.
		if (textBlockWidth <= plotWidth) {
			textBlockX = (plotWidth - textBlockWidth) / 2;
		} else {
			textBlockX = 0;
		}

		int textBlockY;
		if (textBlockHeight <= plotHeight) {
			textBlockY = (plotHeight - textBlockHeight) / 2;
		} else {
			textBlockY = 0;
		}

		// Set a clip so that text doesn't overruns past our plot area bounds.
		// We do this to keep text from overlapping axis labels that might exist
		// in the margins.
		Shape oldClip = gc.getClip();
		gc.setClip(0, 0, plotWidth, plotHeight);

		FontMetrics ourFontMetrics = gc.getFontMetrics();
		int ascent = ourFontMetrics.getAscent();
		int textX = textBlockX;
		int textY = textBlockY;

		// StringTokenizer drops empty tokens, so consecutive newlines produce no blank line.
		// getMessageSize tokenizes the same way, so the measured height matches.
		StringTokenizer tokenizer = new StringTokenizer(ourMessage, "\n");

		while (tokenizer.hasMoreTokens()) {

			String token = tokenizer.nextToken();

			Rectangle2D stringBounds = ourFont.getStringBounds(token, ((Graphics2D) gc).getFontRenderContext());

			// drawString positions the text by its baseline, hence the ascent offset from the
			// line's top.
			gc.drawString(token, textX, textY + ascent);

			// Each line advances by its own bounds height, the same amount getMessageSize adds up.
			textY += (int) Math.ceil(stringBounds.getHeight());
		}

		gc.setClip(oldClip);
		gc.translate(-plotX, -plotY);
	}

	protected Dimension getMessageSize(Graphics gc, String ourMessage) {

		Font ourFont = gc.getFont();

		StringTokenizer tokenizer = new StringTokenizer(ourMessage, "\n");

		int textBlockWidth = 0;
		int textBlockHeight = 0;

		while (tokenizer.hasMoreTokens()) {

			String token = tokenizer.nextToken();

			Rectangle2D stringBounds = ourFont.getStringBounds(token, ((Graphics2D) gc).getFontRenderContext());

			// Block width is the widest line and block height is the sum of the line heights, each
			// rounded up. Example: lines 120.2 and 80 wide, each 14.6 high, give 121 by 30.
			textBlockWidth = (int) Math.max(Math.ceil(stringBounds.getWidth()), textBlockWidth);
			textBlockHeight += (int) Math.ceil(stringBounds.getHeight());
		}

		return new Dimension(textBlockWidth, textBlockHeight);
	}

	/**
	 * Set whether the series data associated with this chart has some missing data.
	 *
	 * @param someNullData
	 */
	@Override
	public void setSomeNullData(boolean someNullData) {
		this.someNullData = someNullData;
	}

	/**
	 * set whether the chart has any data on it at all.  If true, the None line will be shown for the chart.
	 */
	protected void checkEmpty(ComponentContext componentContext) {

		// Start from "all missing, nothing partial". Any series with a real value clears
		// missingAllData, and any series without one sets partialData. Example: one series with
		// values and one made only of holes gives missingAllData false and partialData true. When
		// every series is holes, both end true.
		missingAllData = true;
		partialData = false;

		List<ChartDataView> views = getDataView();

		if (views.isEmpty()) {
			missingAllData = true;
			partialData = false;
		} else {
			for (ChartDataView view : views) {
				boolean viewMissingAllData = true;
				boolean viewPartialData = false;
				// A view with no series never clears missingAllData. A chart whose views all lack
				// series therefore counts as fully missing.
				if (view.getNumSeries() <= 0) {
					viewMissingAllData = true;
					viewPartialData = false;
				} else {

					for (int i = 0; i < view.getNumSeries(); i++) {

						// An entry registered through addIntentionallyBlankData matches only if it
						// equals an index built with these same arguments. Intentionally blank
						// series count as having data.
						JCDataIndex seriesDI = new JCDataIndex(view, null, i, -1);

						boolean seriesMissingAllData = false;

						// If the series has no data, whether it is recognized has having
						// missing all data really depends on whether this was intentionally done.
						if (!isDataIntentionallyBlank(seriesDI)) {

							// This series isn't recognized as intentionally having nothing
							// so now we have to go through the hoops and see if this is actually the case.
							seriesMissingAllData = true;
							ChartDataViewSeries series = view.getSeries(i);

							// Double.MAX_VALUE marks a hole. A series with no values, or with only
							// holes, counts as missing.
							double[] yarr = series.getYArrayCopy();

							if (yarr.length == 0) {
								seriesMissingAllData = true;
							} else {
								for (double yVal : yarr) {
									if (yVal != Double.MAX_VALUE) {
										seriesMissingAllData = false;
										break;
									}
								}
							}
						}

						if (!seriesMissingAllData) {
							viewMissingAllData = false;
						}

						if (seriesMissingAllData) {
							viewPartialData = true;
						}
					}
				}

				if (!viewMissingAllData) {
					missingAllData = false;
				}

				if (viewPartialData) {
					partialData = true;
				}
			}
		}

		// setSomeNullData(true) forces the partial message even when every series has values.
		if (someNullData) {
			partialData = true;
		}
	}

	/**
	 * Set whether to show this component's data properties in the customizer.
	 *
	 * @param showCustomizerDataProperties true if we should show this component's data properties in the customizer;
	 * false otherwise
	 */
	@Override
	public void setShowCustomizerDataProperties(boolean showCustomizerDataProperties) {
		this.showCustomizerDataProperties = showCustomizerDataProperties;
	}

	/**
	 * @return true if we should show this component's data properties in the customizer;
	 * false otherwise
	 */
	public boolean showCustomizerDataProperties() {
		return this.showCustomizerDataProperties;
	}

	/**
	 * If the chart has axes whose min/max are set and are equal, extend max a bit
	 * and turn annotate-to-range on.
	 */
	protected void checkAxisBounds() {
		List<JCAxis> yAxes = getChartArea().getYAxes();

		for (JCAxis yAxis : yAxes) {
			if (!yAxis.getMinIsDefault() && !yAxis.getMaxIsDefault()
					&& yAxis.getMin() == yAxis.getMax()) {

				// Equal explicit min and max would leave a zero-height range, so max is raised by
				// one. Example: min = max = 5 becomes 5 to 6. Axes where either bound is the
				// default are left alone.
				yAxis.setMax(yAxis.getMax() + 1);
				yAxis.setAnnotateToRange(true);
			}
		}
	}

	/**
	 * Add an exception that occurred prior to rendering this chart.
	 *
	 * @param t The Throwable that occurred.
	 */
	@Override
	public void addException(Throwable t) {
		if (exceptions == null) {
			exceptions = new ArrayList<Throwable>();
		}
		exceptions.add(t);
	}

	/**
	 * @param x x coordinate
	 * @param y y coordinate
	 * @return JCChartLabel
	 */
	public JCChartLabel findChartLabel(int x, int y) {
		// When labels overlap, the last one in list order that contains the point wins.
		JCChartLabel selectedChartLabel = null;
		JCChartLabelManager thisChartLabelManager = getChartLabelManager();
		@SuppressWarnings("rawtypes")
		List chartLabels = thisChartLabelManager.getChartLabels();
		for (Object cLabel : chartLabels) {
			JCChartLabel chartLabel = (JCChartLabel) cLabel;
			Component chartLabelComponent = chartLabel.getComponent();
			Rectangle bounds = chartLabelComponent.getBounds();
			if (bounds.contains(x, y)) {
				selectedChartLabel = chartLabel;
			}
		}
		return selectedChartLabel;
	}

	/**
	 * Obtain the annotation (textual description of what happened in time) at a given data point.
	 * The default implementation does nothing.  Override in subclasses that support it.
	 *
	 * @param x the x coordinate
	 * @param y the y coordinate
	 * @param context the current render context
	 * @return the annotation label
	 */
	public String pickAnnotationLabel(int x, int y, ComponentContext context) {

		return "";
	}


	/**
	 * Lookup and creates appropriate axis label given (x,y) position of the click
	 *
	 * @param x x axis of the clicked position
	 * @param y y axis of the clicked position
	 * @return the axis label desired to be shown
	 */
	public String pickAxisLabel(int x, int y) {

		// The last argument is 2 for plot charts and 1 otherwise, as in doPick.
		JCPickItem pickItem = pickItem(new Point(x, y), null, 32,
				"plot".equals(getEffectiveChartType()) ? 2 : 1);
		if (pickItem == null) {
			return null;
		}
		Component pickedComponent =
				pickItem.getComponent();
		Object axisItem = pickItem.getItem();

		if (pickedComponent instanceof JCChartArea && axisItem instanceof JCValueLabel) {
			JCValueLabel vl = (JCValueLabel) axisItem;
			ChartText ct = vl.getChartText();
			// A tooltip is returned only for truncated value labels, since full labels are already
			// visible.
			if (ct != null && ct.isTruncated()) {
				return ct.getFullText();
			}
		} else {
			return null;
		}
		return null;
	}

	/**
	 * Do a pick action on the chart at the given (x, y) coordinates.
	 * This will call one of several other methods based on what the thing under
	 * the pick was.
	 *
	 * @param x the x coordinate
	 * @param y the y coordinate
	 * @param context the current render context
	 * @return the label associated with the pick location
	 */
	public String pickLabel(int x, int y, RenderContext context) {

		JCPickItem pickItem = doPick(x, y);

		if (pickItem == null) {
			return null;
		}

		Component pickedComponent = pickItem.getComponent();
		Object pickItemItem = pickItem.getItem();

		// Checks run in this order: legend items first, then data index, envelope, marker and
		// threshold picks in the chart area.
		if (pickedComponent instanceof JCLegend && pickItemItem instanceof JCLegendItem) {

			return pickLegendLabel(context, (JCLegend) pickedComponent, (JCLegendItem) pickItemItem);
		}

		if (pickedComponent instanceof JCChartArea && pickItemItem instanceof JCDataIndex) {

			// The picked index is confirmed against the metadata before it is labelled.
			JCDataIndex dataIndex = viewComponent.confirmDataIndexViaMetaData((JCDataIndex) pickItemItem, this);

			return pickChartAreaLabel(context, dataIndex);
		}


		if (pickedComponent instanceof JCChartArea && pickItemItem instanceof JCEnvelope) {

			// Envelope and threshold lookups take x relative to the chart area.
			return pickLabelFromEnvelope(context, (JCEnvelope) pickItemItem, x - getChartArea().getX());
		}

		if (pickedComponent instanceof JCChartArea && pickItemItem instanceof JCMarker) {

			return findMarkerLabel(context, (JCMarker) pickItemItem);
		}

		if (pickedComponent instanceof JCChartArea && pickItemItem instanceof JCThreshold) {

			return pickLabelFromThreshold((JCThreshold) pickItemItem, context, x - getChartArea().getX());
		}

		return null;
	}

	protected JCPickItem doPick(int x, int y) {
		return pickItem(new Point(x, y), null,
				110,
				"plot".equals(getEffectiveChartType()) ? 2 : 1);
	}

	/**
	 * Pick the label from the legend.
	 *
	 * @param componentContext the component context
	 * @param pickLegend the JC Legend object that was picked
	 * @param legendItem the JC Legend Item object that was picked
	 *
	 * @return the formatted label
	 */
	protected String pickLegendLabel(ComponentContext componentContext, JCLegend pickLegend, JCLegendItem legendItem) {

		if (legendItem != null) {

			// Legend tooltips are produced only for truncated item text.
			if (legendItem.itemTextTruncated) {

				if (legendItem.itemInfo instanceof JCDataIndex) {

					JCDataIndex legendDataIndex = (JCDataIndex) legendItem.itemInfo;

					if (legendDataIndex.getSeries() != null) {

						return findSeriesLabelForDataIndex(componentContext, legendDataIndex);
					} else if (legendDataIndex.getDataView() != null) {

						return legendDataIndex.getDataView().getName();
					}
				} else if (legendItem.itemInfo instanceof JCMarker) {

					JCMarker legendMarker = (JCMarker) legendItem.itemInfo;
					return legendMarker.getLabel();
				} else if (legendItem.itemInfo instanceof JCEnvelope) {

					JCEnvelope legendEnvelope = (JCEnvelope) legendItem.itemInfo;
					return legendEnvelope.getLabel();
				}
			}
		}

		return null;
	}

	/**
	 * Handles pick events when a DataIndex or Marker is under the cursor.
	 *
	 * @param context the RenderContext
	 * @param dataIndex the DataIndex to pick
	 * @return the label desired to be shown
	 */
	protected String pickChartAreaLabel(RenderContext context, JCDataIndex dataIndex) {

		// Series index -10 is accepted without a series object. Any other index needs one.
		if (dataIndex != null && dataIndex.getDataView() != null
				&& (dataIndex.getSeriesIndex() == -10 || dataIndex.getSeries() != null)) {
			int thisChartType = dataIndex.getDataView().getChartType();

			// line-like chart types: picked when close enough to the line
			if (((thisChartType == ChartDataView.PLOT
					|| thisChartType == 1
					|| thisChartType == 7)) && dataIndex.getDistance() < LINE_PICK_TOLERANCE)
				return pickLabelFromDataIndex(dataIndex, context);

			// filled chart types: picked only when directly over the item
			if (((thisChartType == ChartDataView.BAR
					|| thisChartType == ChartDataView.STACKING_BAR
					|| thisChartType == ChartDataView.AREA
					|| thisChartType == ChartDataView.STACKING_AREA
					|| thisChartType == ChartDataView.PIE)) && dataIndex.getDistance() == 0)
				return pickLabelFromDataIndex(dataIndex, context);

			// Timeline labels come from the timeline metadata whatever the pick distance.
			if (thisChartType == ChartDataView.TIMELINE) {
				return pickTimelineLabelFromDataIndex(dataIndex, context);
			}

			return null;
		}

		return null;
	}

	/**
	 * from a data index object find the appropriate label formatted back
	 *
	 * @return the label that needs to be set
	 */
	protected String pickLabelFromDataIndex(JCDataIndex dataIndex, ComponentContext context) {

		StringBuilder retLabel = new StringBuilder(256);
		retLabel.append("<center>");
		retLabel.append(findSeriesLabelForDataIndex(context, dataIndex));

		ChartDataView pickedDV = dataIndex.getDataView();
		ChartDataViewSeries pickedSeries = dataIndex.getSeries();
		int pickedSeriesIndex = dataIndex.getSeriesIndex();
		int pickedPoint = dataIndex.getPoint();

		// The value line is added only for a concrete series and point. Otherwise just the series
		// label is shown.
		if (pickedDV != null && pickedSeries != null && pickedSeriesIndex >= 0 && pickedPoint >= 0) {

			String dataLabel = findDataLabel(context, pickedDV, pickedSeries, pickedSeriesIndex, pickedPoint);

			if (dataLabel != null && dataLabel.length() > 0) {
				retLabel.append("<br/>");
				retLabel.append(dataLabel);
			}
		}
		retLabel.append("</center>");

		return retLabel.toString();
	}

	/**
	 * from a combination of data view and series index find the appropriate label for show
	 *
	 * @param dataIndex the picked data index to find a label for
	 * @return the relative series label (can return null under certain conditions)
	 */
	protected String findSeriesLabelForDataIndex(ComponentContext componentContext, JCDataIndex dataIndex) {

		if (dataIndex == null) {

			return null;
		}

		ChartDataView dv = dataIndex.getDataView();
		int seriesIndex = dataIndex.getSeriesIndex();

		return findLabelForSeries(dv, seriesIndex);
	}


	/**
	 * Given a marker, find the appropriate label for it.
	 *
	 * @param context the component context
	 * @param marker the marker to find a label for
	 *
	 * @return the formatted label.
	 */
	public String findMarkerLabel(ComponentContext context, JCMarker marker) {

		String markerLabel = marker.getLabel();

		ChartDataView dv = marker.getParent();
		DataIndexMetaData relatedMeta = null;
		DataObject unit = null;
		double unconvertedMarkerValue = Double.MAX_VALUE;

		if (dv != null) {

			ChartMetaData chartMetaData = getMetaData();
			Map<ChartDataView, List<DataIndexMetaData>> relatedMap = chartMetaData.getSeriesDataIndexMap();
			List<DataIndexMetaData> diMetaDataList = relatedMap.get(dv);

			if (diMetaDataList != null) {

				for (DataIndexMetaData dimd : diMetaDataList) {

					if (dimd.markers != null && dimd.markers.contains(marker)) {

						relatedMeta = dimd;
						int index = dimd.markers.indexOf(marker);

						// Marker values are matched by the marker's position in dimd.markers. An
						// index outside unconvertedMarkerValues leaves the sentinel.
						if (dimd.unconvertedMarkerValues != null && index >= 0 && index < dimd.unconvertedMarkerValues.length) {

							unconvertedMarkerValue = dimd.unconvertedMarkerValues[index];
							unit = dimd.unconvertedUnit;
						}

						break;
					}
				}
			}
		}

		// Double.MAX_VALUE means no value was found, and then the marker gets no tooltip even if
		// it has a label.
		if (unconvertedMarkerValue == Double.MAX_VALUE) {
			return null;
		}

		assert relatedMeta != null : "relatedMeta is null";
		String valueLabel = RendererUtils.getRenderedValueLabel(context, unconvertedMarkerValue, relatedMeta.renderer, true, unit, true, false, null, false);

		I18n i18n = ConfigTypeRegistry.getI18N(getNamespace());
		String labelTemplate = i18n.getString(context.getLocale(), "marker.data.label.template");

		// Template arguments are {0} marker label and {1} rendered value.
		if (markerLabel != null) {

			valueLabel = MessageFormat.format(labelTemplate, markerLabel, valueLabel);
			markerLabel = valueLabel;
		} else {

			markerLabel = valueLabel;
		}

		return markerLabel;
	}

	/**
	 * from a combination of data view and series index find the appropriate label for show
	 *
	 * @param dv the data view containing the series
	 * @param seriesIndex the series with the label requested
	 *
	 * @return the relative series label
	 */
	public String findLabelForSeries(ChartDataView dv, int seriesIndex) {

		// A negative index returns the data view name. An index past the last series returns null.
		if (dv != null && seriesIndex >= 0) {

			if (seriesIndex < dv.getNumSeries()) {

				return dv.getSeries(seriesIndex).getLabel();
			}
		} else if (dv != null) {

			return dv.getName();
		}

		return null;
	}

	/**
	 * from a data index object find the appropriate label formatted back
	 *
	 * @return the label that needs to be set
	 */
	protected String findDataLabel(ComponentContext context, ChartDataView pickedDV, ChartDataViewSeries pickedSeries, int pickedSeriesIndex, int pickedPoint) {


		DataIndexMetaData oneSeriesMeta = findSeriesMetaData(pickedDV, pickedSeriesIndex);
		DataRenderer renderer = null;
		// Double.MAX_VALUE is the hole sentinel and renders as data.hole.label. Template arguments
		// are {0} value and {1} time.
		Double yval = Double.MAX_VALUE;
		DataObject unit = null;

		if (oneSeriesMeta != null) {
			renderer = oneSeriesMeta.renderer;

			if (pickedPoint >= 0 && oneSeriesMeta.dataObject != null && oneSeriesMeta.unconvertedDataValues != null && pickedPoint < oneSeriesMeta.unconvertedDataValues.length) {

				yval = oneSeriesMeta.unconvertedDataValues[pickedPoint];
				unit = oneSeriesMeta.unconvertedUnit;
			}
		}
		I18n i18n = ConfigTypeRegistry.getI18N(getNamespace());
		String labelTemplate = i18n.getString(context.getLocale(), "data.label.template");
		String noDataLabel = i18n.getString(context.getLocale(), "data.hole.label");

		String dataLabel = MessageFormat.format(labelTemplate
				, yval == Double.MAX_VALUE ? noDataLabel :
						RendererUtils.getRenderedValueLabel(context, yval, renderer, true, unit, true, false, null, false),
				findTimeLabel(context, pickedSeries.getX(pickedPoint)));

		return dataLabel;
	}

	/**
	 * from a pick action find the appropriate label formatted back
	 *
	 * @return the label that needs to be set
	 */
	protected String pickLabelFromEnvelope(ComponentContext context, JCEnvelope envelope, int x) {

		StringBuilder retLabel = null;

		ChartMetaData chartMetaData = getMetaData();
		Map<JCEnvelope, List<DataIndexMetaData>> dataIndexMap = chartMetaData.getEnvelopeDataIndexMap();

		List<DataIndexMetaData> seriesMetaData = dataIndexMap.get(envelope);

		JCDataIndex relatedDI = lookupRelatedDVForEnvelope(envelope);

		if (relatedDI != null) {

			retLabel = new StringBuilder(256);
			retLabel.append("<center>");

			ChartDataView relatedDV = relatedDI.getDataView();
			int relatedSeriesIndex = relatedDI.getSeriesIndex();

			DataIndexMetaData relatedMeta = findSeriesMetaData(relatedDV, relatedSeriesIndex);
			DataObject unit = null;
			DataRenderer renderer = null;

			if (relatedMeta != null) {

				renderer = relatedMeta.renderer;
				unit = relatedMeta.unconvertedUnit;
			}

			I18n i18n = ConfigTypeRegistry.getI18N(getNamespace());
			String relatedLabel = findLabelForSeries(relatedDI.getDataView(), relatedSeriesIndex);

			if (relatedLabel != null && !"".equals(relatedLabel)) {

				String labelTemplate = i18n.getString(context.getLocale(), "envelope.compound.label.template");
				retLabel.append(MessageFormat.format(labelTemplate, envelope.getLabel(), relatedLabel));
			} else {

				retLabel.append(envelope.getLabel());
			}

			// The seriesMetaData list should include two ChartDataViewSeries as the
			// upper and lower values of the envelope.
			if (seriesMetaData.size() == 2) {

				// the time as a double represents the graph-canonical
				// X value of a data time, which has nothing to do with equivalent millis
				// (or any other date/time representation.)
				double dataX = relatedDV.getXAxis().toData(x);

				// Element 0 must be the lower series and element 1 the upper one. The first and
				// second values in the label follow this order.
				DataIndexMetaData lowerMetaData = seriesMetaData.get(0);
				DataIndexMetaData upperMetaData = seriesMetaData.get(1);

				Double[] lowerVals = lowerMetaData.unconvertedDataValues;
				Double[] upperVals = upperMetaData.unconvertedDataValues;

				// get the x values from the envelope although ultimately we
				// need the y values from the two crossing series
				double[] xVals = envelope.getXValues();

				double lowerVal = Double.MAX_VALUE;
				double upperVal = Double.MAX_VALUE;
				int pickPoint = -1;

				// Either bound may be missing. A missing side keeps the Double.MAX_VALUE sentinel
				// and renders as the data.hole.label text.
				if (lowerVals != null || upperVals != null) {

					// Find the first envelope x at or past the picked position and use the sample
					// before it. An exact hit on the first x goes straight to index 0. Example:
					// xVals {0, 60, 120} and dataX 100 stop at i = 2, which gives pickPoint 1.
					if (dataX != xVals[0]) {
						for (int i = 1; i < xVals.length; i++) {
							double xval = xVals[i];
							if (xval < dataX) {
								continue;
							} else {
								pickPoint = i - 1;
								break;
							}
						}
					} else {
						pickPoint = 0;
					}

					// If dataX lies past the last x value, pickPoint stays -1. Both bounds then
					// keep the Double.MAX_VALUE sentinel, show the no-data label, and the time
					// comes from dataX itself.
					if (pickPoint >= 0) {

						// Move to the later sample when it is nearer. In the same example, |100 -
						// 120| = 20 is less than |100 - 60| = 40, so pickPoint becomes 2. This
						// reads the entry after pickPoint.
						if (Math.abs(dataX - xVals[pickPoint + 1]) < Math.abs(dataX - xVals[pickPoint])) {
							pickPoint++;
						}

						if (lowerVals != null) {
							lowerVal = lowerVals[pickPoint];
						}

						if (upperVals != null) {
							upperVal = upperVals[pickPoint];
						}
					}
				}

				String labelTemplate = i18n.getString(context.getLocale(), "envelope.data.label.template");
				String noDataLabel = i18n.getString(context.getLocale(), "data.hole.label");

				retLabel.append("<br/>");
				retLabel.append(MessageFormat.format(labelTemplate
						, lowerVal == Double.MAX_VALUE ? noDataLabel :
								RendererUtils.getRenderedValueLabel(context, lowerVal, renderer, true, unit, true, false, null, false),
						upperVal == Double.MAX_VALUE ? noDataLabel :
								RendererUtils.getRenderedValueLabel(context, upperVal, renderer, true, unit, true, false, null, false),
						findTimeLabel(context, pickPoint >= 0 ? xVals[pickPoint] : dataX)));
			}

			retLabel.append("</center>");
		}

		return retLabel == null ? null : retLabel.toString();
	}

	/**
	 * from a pick action find the appropriate label formatted back
	 *
	 * @return the label that needs to be set
	 */
	protected String pickLabelFromThreshold(JCThreshold threshold, ComponentContext context, int x) {

		String dataLabel = null;

		JCDataIndex relatedDI = lookupRelatedDVForThreshold(threshold);

		if (relatedDI != null) {

			ChartDataView relatedDV = relatedDI.getDataView();
			int relatedSeriesIndex = relatedDI.getSeriesIndex();

			DataIndexMetaData relatedMeta = findSeriesMetaData(relatedDV, relatedSeriesIndex);
			DataRenderer renderer = null;
			DataObject unit = null;

			if (relatedMeta != null) {

				renderer = relatedMeta.renderer;
				unit = relatedMeta.unconvertedUnit;
			}

			// the time as a double represents the graph-canonical
			// X value of a data time, which has nothing to do with equivalent millis
			// (or any other date/time representation.)
			double dataX = relatedDV.getXAxis().toData(x);

			double lowerVal = threshold.getStartValue();
			double upperVal = threshold.getEndValue();

			Point2D.Double[] startVals, endVals;

			// Unconverted values go with relatedMeta.unconvertedUnit, which is passed to the
			// renderer below. Plain thresholds use their stored start and end points.
			if (threshold instanceof ExtendedThreshold) {
				ExtendedThreshold unconvertedThreshold = (ExtendedThreshold) threshold;
				startVals = unconvertedThreshold.getUnconvertedStartValues();
				endVals = unconvertedThreshold.getUnconvertedEndValues();
			} else {
				startVals = threshold.getStartValues();
				endVals = threshold.getEndValues();
			}

			if (startVals != null || endVals != null) {

				Point2D.Double[] searchArray = startVals == null ? endVals : startVals;
				int pickPoint = -1;
				// Unlike the envelope search, this never steps to a nearer neighbour. It takes the
				// point before the first x at or past dataX. Example: x values 0, 60, 120 with
				// dataX 100 give index 1, the point at 60. If the very first point is already at
				// or past dataX, pickPoint stays -1.
				for (int i = 0; i < searchArray.length; i++) {
					Point2D.Double point = searchArray[i];
					if (point.getX() < dataX) {
						continue;
					} else {

						pickPoint = i - 1;
						break;
					}
				}

				// When there is no preceding point, or no point reaches dataX, the threshold's own
				// start and end values are kept.
				if (pickPoint >= 0) {

					if (startVals != null) {
						lowerVal = startVals[pickPoint].getY();
					}

					if (endVals != null) {
						upperVal = endVals[pickPoint].getY();
					}
				}
			}

			I18n i18n = ConfigTypeRegistry.getI18N(getNamespace());
			String labelTemplate = i18n.getString(context.getLocale(), "threshold.data.label.template");
			String unboundedLabel = i18n.getString(context.getLocale(), "data.unbounded.label");

			// Template arguments are {0} threshold label, {1} lower, {2} upper and {3} time.
			// -Double.MAX_VALUE and Double.MAX_VALUE are the values addSolidThreshold and
			// addGradientThreshold store for a missing bound. They render as data.unbounded.label.
			dataLabel = MessageFormat.format(labelTemplate,
					threshold.getLabel()
					, lowerVal == -Double.MAX_VALUE ? unboundedLabel :
							RendererUtils.getRenderedValueLabel(context, lowerVal, renderer, true, unit, true, false, null, false),
					upperVal == Double.MAX_VALUE ? unboundedLabel :
							RendererUtils.getRenderedValueLabel(context, upperVal, renderer, true, unit, true, false, null, false),
					findTimeLabel(context, dataX));
		}


		return dataLabel;
	}

	/**
	 * lookup the DataIndexMetaData object corresponding to the data view and index provided.
	 *
	 * @return the DataIndexMetaData object corresponding to the data view and index provided
	 */
	protected DataIndexMetaData findSeriesMetaData(ChartDataView dv, int seriesIndex) {
		ChartMetaData chartMetaData = getMetaData();
		Map<ChartDataView, List<DataIndexMetaData>> relatedMap = chartMetaData.getSeriesDataIndexMap();

		List<DataIndexMetaData> relatedMetaList = relatedMap.get(dv);

		// Metadata lists are kept per data view, in series order.
		if (relatedMetaList != null && seriesIndex < relatedMetaList.size()) {
			return relatedMetaList.get(seriesIndex);
		}

		return null;
	}

	/**
	 * from a pick action find the appropriate time information
	 *
	 * @return the time label that needs to be set
	 */
	protected String findTimeLabel(ComponentContext context, double xval) {

		java.util.Calendar calendar = java.util.Calendar.getInstance();
		calendar.setTime(getChartArea().getXAxis(0).getTimeBase());
		// xval counts seconds from the x axis time base and is truncated to an int, so 90.7 adds
		// 90 seconds. The result is formatted as a short date and time, in the chart locale and
		// the context's time zone.
		calendar.add(java.util.Calendar.SECOND, (int) xval);

		DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, getLocale());
		dateFormat.setTimeZone(context.getTimeZone());

		return dateFormat.format(calendar.getTime());
	}

	/**
	 * from a pick action on a timeline get the detail regardless of the click position
	 *
	 * @return the time label that needs to be set
	 */
	protected String pickTimelineLabelFromDataIndex(JCDataIndex dataIndex, RenderContext context) {

		Map<JCDataIndex, TimelineMetaData> tlMetaMap = getMetaData().getTimelineDataMap();
		TimelineMetaData tlMeta = tlMetaMap.get(dataIndex);

		if (tlMeta == null) {
			return null;
		}

		return tlMeta.getTooltipText(context);
	}

	/**
	 * Returns the line thickness to use for rendering series data.
	 */
	@Override
	public int getAutomaticLineThickness() {

		// Example: height 99 gives 1, heights 100 to 499 give 2, and 500 or more gives 3.
		int height = getHeight();
		if (height >= 500) {
			return 3;
		} else {
			if (height >= 100) {
				return 2;
			} else {
				return 1;
			}
		}
	}

	/**
	 * Returns chart type
	 */
	@Override
	public String getChartType() {
		return chartType;
	}

	/**
	 * Sets chart type
	 */
	@Override
	public void setChartType(String chartType) {
		this.chartType = chartType;
	}

	/** Return the chart type that should be used at runtime. */
	@Override
	public String getEffectiveChartType() {

		String runtimeChartType = null;
		if (viewComponent != null) {
			runtimeChartType = viewComponent.getRuntimeChartType();
		}
		// A runtime chart type from the view component overrides the configured one.
		return runtimeChartType == null ? chartType : runtimeChartType;
	}

	@Override
	public void setExternalLegend(boolean externalLegend) {
		this.externalLegend = externalLegend;
	}

	public boolean isExternalLegend() {
		return externalLegend;
	}


	public AbstractChartComponent getViewComponent() {
		return viewComponent;
	}

	@Override
	public List<NullFriendlyStack<Pair<Pair<Double, Double>, DataObject>>> getYAxesZoomDimensions() {
		return getViewComponent().getYAxesZoomDimensions();
	}

	/**
	 * Note that we only keep the minimum.  If at any time setTimeMin is called and
	 * it is later than the current minimum, the minimum is not changed.
	 *
	 * @param min the new timeMin
	 */
	@Override
	public void setTimeMin(@Nullable Date min) {
		// Null resets the minimum; otherwise only an earlier date replaces it. Example: 10:00
		// followed by 09:00 keeps 09:00, and a later 11:00 is ignored.
		if (min == null || this.timeMin == null || min.before(this.timeMin)) {

			this.timeMin = min;
		}
	}

	/**
	 * Get the minimum time for all of the data.
	 *
	 * @return the minimum time for all of the data
	 */
	@Override
	@Nullable
	public Date getTimeMin() {
		return timeMin;
	}

	/**
	 * Note that we only keep the maximum.  If at any time setTimeMax is called and
	 * it is earlier than the current maximum, the maximum is not changed.
	 *
	 * @param max the new timeMax
	 */
	@Override
	public void setTimeMax(@Nullable Date max) {
		// Mirror of setTimeMin: null resets the maximum, and only a later date replaces it.
		if (max == null || this.timeMax == null || max.after(timeMax)) {

			this.timeMax = max;
		}
	}

	/**
	 * Get the maximum time for all of the data.
	 *
	 * @return the maximum time for all of the data
	 */
	@Override
	@Nullable
	public Date getTimeMax() {
		return timeMax;
	}


	/**
	 * Get the imageMap directly.
	 *
	 * @param mapName the name associated with the image map
	 */
	public String getImageMap(String mapName) {
		CharArrayWriter mapWriter = new CharArrayWriter(256);
		// A zero-sized chart yields an empty map. Write errors go to the exceptions list, and
		// whatever was written is returned.
		if (getWidth() > 0 && getHeight() > 0) {

			try {
				writeHtmlImageMap(mapWriter, mapName);
			} catch (IOException e) {

				addException(e);
			}
		}
		return mapWriter.toString();
	}

	@Override
	public String getNamespace() {
		return namespace;
	}

	@Override
	public void updateChartStyle(ComponentContext context) {
		String styleString = (String) context.getContext().get("selectedStyle");
		// The first series whose colors match the selected style takes series 0's old style, and
		// then series 0 gets the selected style. This keeps the selected colors from appearing on
		// two series.
		if (styleString != null && styleString.length() > 0) {
			JCChartStyle style = ChartStyleXMLStringAccessor.loadStyle(LOG, styleString);
			List<ChartDataViewSeries> cdvs = getDataView(0).getSeries();
			for (ChartDataViewSeries chartDataViewSeries : cdvs) {
				JCChartStyle cs = chartDataViewSeries.getStyle();
				if (compareColours(style, cs)) {
					chartDataViewSeries.setStyle(cdvs.get(0).getStyle());
					break;
				}
			}

			cdvs.get(0).setStyle(style);
			// Markers are recolored from the minor palette of the new line color.
			updateMarkerStyle(style.getLineStyle());
		}
	}

	public void updateMarkerStyle(JCLineStyle lineStyle) {
		List<JCMarker> markers = getDataView(0).getMarkers();
		updateMarkerStyles(lineStyle, markers);
	}

	public void updateMarkerStyles(JCLineStyle lineStyle, List<JCMarker> markers) {
		if (markers != null) {
			// If there is no minor palette for the color, the markers are left unchanged.
			Palette minor = chartPalette.getMinorPalette(lineStyle.getColor());
			if (minor == null) {
				return;
			}
			// Palette entries are assigned in marker order, starting at 0.
			int index = 0;
			for (JCMarker thisMarker : markers) {
				ThemeObject entry = minor.getEntry(index++);
				thisMarker.getLineStyle().setColor(entry.getColor());
				entry.applyLinePattern(thisMarker.getLineStyle());
			}
		}

	}

	/**
	 * A single match on fill, line or symbol color is enough.
	 */
	private static boolean compareColours(JCChartStyle style, JCChartStyle cs) {
		if (style.getFillColor().equals(cs.getFillColor())) { return true; }
		if (style.getLineColor().equals(cs.getLineColor())) { return true; }
		if (style.getSymbolColor().equals(cs.getSymbolColor())) { return true; }

		return false;
	}


	public ThemeObject getChartStyle() {
		return chartStyle;
	}

	/**
	 * Set the real background color, accounting for overlays.
	 *
	 * @param realBackgroundColor the real background color, accounting for overlays
	 */
	public void setRealBackgroundColor(Color realBackgroundColor) {
		this.realBackgroundColor = realBackgroundColor;
	}

	/**
	 * Get the real background color, accounting for overlays.
	 *
	 * @return the real background color, accounting for overlays
	 */
	@Override
	public Color getRealBackgroundColor() {
		// Without an explicit color, the page background from the theme is used.
		if (realBackgroundColor == null) {
			return pageBackground;
		} else {
			return realBackgroundColor;
		}
	}

	/**
	 * Get the real background color of the plot area of the chart that is in use: the plot area's
	 * own background if it is opaque and not fully transparent, otherwise the real background color.
	 *
	 * @param renderContext the render context or null if we are the component itself.
	 */
	public Color getRealPlotAreaBackgroundColor(RenderContext renderContext) {

		PlotArea pa = getChartArea().getPlotArea();

		// The plot area's own background counts only when the area is opaque and the color is not
		// fully transparent.
		if (pa.isOpaque()) {

			Color paBg = pa.getBackground();
			if (paBg.getAlpha() != 0) {

				return paBg;
			}
		}


		return getRealBackgroundColor();
	}

	@Override
	public void unsetEnvelopes() {
		envelopes = null;
	}

	@Override
	public void addEnvelopes(List<JCEnvelope> envelopesToAdd) {

		if (envelopesToAdd == null) {
			return;
		}

		// Lists are created on the first add and then appended to. unset* drops the list, while
		// clear* empties it.
		if (envelopes == null) {
			envelopes = new ArrayList<JCEnvelope>();
		}

		envelopes.addAll(envelopesToAdd);
	}

	public List<JCEnvelope> getEnvelopes() {
		return envelopes;
	}

	public void clearEnvelopes() {
		if (envelopes == null) {
			return;
		}

		envelopes.clear();
	}

	@Override
	public void addEnvelopeRelation(JCEnvelope envelope, JCDataIndex relatedDI) {
		envelopeDVRelationMap.put(envelope, relatedDI);
	}

	/**
	 * from a pick action find the global DataIndex object associated with the envelope source
	 *
	 * @return the related data index, or null
	 */
	public JCDataIndex lookupRelatedDVForEnvelope(JCEnvelope envelope) {

		return envelopeDVRelationMap.get(envelope);
	}

	/**
	 * Record the relation between the given markers and a related data index.
	 *
	 * @param markers the markers to relate.  Can be null
	 * @param relatedDI the related global data index the markers are supposed to be associated with
	 */
	@Override
	public void addMarkerRelations(List<JCMarker> markers, JCDataIndex relatedDI) {

		if (markers == null) {
			return;
		}
		for (JCMarker marker : markers) {
			if (marker == null) {
				continue;
			}

			// Null markers are skipped. A marker added again is remapped to the newer index.
			markerDIRelationMap.put(marker, relatedDI);
		}
	}

	public boolean hasMarkerRelations() {
		return !markerDIRelationMap.isEmpty();
	}

	/**
	 * from a pick action find the global DataIndex object associated with the marker
	 *
	 * @return the related data index, or null
	 */
	public JCDataIndex lookupRelatedDIForMarker(JCMarker marker) {

		return markerDIRelationMap.get(marker);
	}

	@Override
	public void unsetThresholds() {
		thresholds = null;
	}

	@Override
	public void addThresholds(List<JCThreshold> newThresholds) {

		if (newThresholds == null) {
			return;
		}

		if (thresholds == null) {
			thresholds = new ArrayList<JCThreshold>();
		}

		thresholds.addAll(newThresholds);
	}

	public List<JCThreshold> getThresholds() {
		return thresholds;
	}

	public void clearThresholds() {
		if (thresholds == null) {
			return;
		}

		thresholds.clear();
	}


	@Override
	public void addThresholdDVRelative(JCThreshold thr,
			JCDataIndex relatedDI) {
		thresholdDVRelationMap.put(thr, relatedDI);
	}

	/**
	 * from a pick action find the global DataIndex object associated with the threshold
	 *
	 * @return the related data index, or null
	 */
	public JCDataIndex lookupRelatedDVForThreshold(JCThreshold thr) {

		return thresholdDVRelationMap.get(thr);
	}

	@Override
	public void unsetIntentionallyBlankData() {
		intentionallyBlankData = null;
	}

	@Override
	public void addIntentionallyBlankData(JCDataIndex di) {

		if (di == null) {
			return;
		}

		if (intentionallyBlankData == null) {
			intentionallyBlankData = new HashMap<JCDataIndex, JCDataIndex>();
		}

		// The map is used as a set keyed by the index itself. Null is ignored.
		intentionallyBlankData.put(di, di);
	}

	/**
	 * test to see if data is intentionally left blank
	 */
	public boolean isDataIntentionallyBlank(JCDataIndex di) {
		if (di != null && intentionallyBlankData != null) {
			return intentionallyBlankData.containsKey(di);
		} else {
			return false;
		}
	}

	public Map<JCDataIndex, JCDataIndex> getIntentionallyBlankData() {
		return intentionallyBlankData;
	}

	public void clearIntentionallyBlankData() {
		if (intentionallyBlankData == null) {
			return;
		}

		intentionallyBlankData.clear();
	}

	public Color getAxisGridColor() {
		return axisGridColor;
	}


	/**
	 * Set the color of the axis grid lines.
	 *
	 * @param axisGridColor the color of the axis grid lines
	 */
	@Override
	public void setAxisGridColor(Color axisGridColor) {
		this.axisGridColor = axisGridColor;
	}

	@Override
	public Color getNoDataColor() {
		return noDataColor;
	}


	/**
	 * The color to use for areas of the chart where no data exists.
	 * To use no color, set this to null.
	 * 
	 * @param noDataColor the color to use for areas of the chart with no data
	 */
	public void setNoDataColor(Color noDataColor) {
		this.noDataColor = noDataColor;
	}

	/**
	 * Whether to turn on the x axis grid.
	 *
	 * @return true if the x axis grid should be turned on, false otherwise
	 */
	@Override
	public boolean isShowXGrid() {
		return showXGrid;
	}

	/**
	 * Set whether to turn on the x axis grid.
	 *
	 * @param isShowXGrid true if the x axis grid should be turned on, false otherwise
	 */
	@Override
	public void setShowXGrid(boolean isShowXGrid) {

		this.showXGrid = isShowXGrid;
	}


	/**
	 * Whether to turn on the y axis grid.
	 *
	 * @return true if the y axis grid should be turned on, false otherwise
	 */
	@Override
	public boolean isShowYGrid() {
		return showYGrid;
	}

	/**
	 * Set whether to turn on the y axis grid.
	 *
	 * @param isShowYGrid  true if the y axis grid should be turned on, false otherwise
	 */
	@Override
	public void setShowYGrid(boolean isShowYGrid) {
		this.showYGrid = isShowYGrid;
	}

	public boolean isPlotAreaBGGradient() {
		return paBGGradient;
	}

	@Override
	public void setPlotAreaBGGradient(boolean isGradient) {
		this.paBGGradient = isGradient;
	}

	@Override
	public void setRequireTimeRangeGranularity(boolean require) {

		requireGranularity = require;
	}

	public boolean isRequireTimeRangeGranularity() {
		return requireGranularity;
	}

	@Override
	public void setShowCustomizer(boolean show) {
		showCustomizer = show;
	}

	public boolean isShowCustomizer() {
		return showCustomizer;
	}

	@Override
	public void setShowChartTypesInCustomizer(boolean show) {

		showChartTypesInCustomizer = show;
	}

	/** Whether to show this chart's chart types in the customizer. */
	public boolean isShowChartTypesInCustomizer() {

		return showChartTypesInCustomizer;
	}

	/** Whether this chart uses auto drill down */
	@Override
	public void setUsingAutoDrilldown(boolean auto) {
		usingAutoDrilldown = auto;
	}

	/** Whether this chart uses auto drill down */
	public boolean isUsingAutoDrilldown() {
		return usingAutoDrilldown;
	}

	/**
	 * Set whether the chart is currently part of a selection or not.
	 */
	@Override
	public void setSelection(boolean selection) {
		this.selection = selection;
	}

	/**
	 * Get whether the chart is currently part of a selection or not.
	 */
	public boolean isSelection() {
		return selection;
	}

	/**
	 * Get the current selected metric.
	 *
	 * @param componentContext the component context
	 * @return the selected metric
	 */
	@Override
	public DataObject getSelectedMetric(ComponentContext componentContext) {

		DataObject selectedMetric = null;

		AbstractChartComponent vc = getViewComponent();
		if (vc == null) {

			return selectedMetric;
		}

		String definedAction = vc.getDefinedMetricSelectionAction();
		// A configured selection action wins, and its metric comes from the generated context key.
		// Otherwise the selectedMetric property is read only while this chart is the selection.
		if (definedAction != null) {

			// Handle the case where we have a "selection" type action set up against our chart.
			String metricKey = ContextUtils.getKeyForGeneratedContext(vc.getView(), definedAction, "selectedMetric");

			if (metricKey != null) {

				selectedMetric = (DataObject) componentContext.getContext().get(metricKey);
			}
		} else if (isSelection()) {

			ConfigDataObject config = vc.getConfiguration();

			if (config != null) {

				ConfigType type = config.getType();

				if (type.hasProperty("selectedMetric")) {

					selectedMetric = (DataObject) config.get("selectedMetric");
				}
			}
		}

		return selectedMetric;
	}

	/** Remember the currently auto-selected metric */
	protected void updateAutoSelection() {
		lastAutoSelectedMetric = getAutoSelectedMetric();
	}

	/** Get the currently auto-selected metric, if any. */
	private DataObject getAutoSelectedMetric() {

		ConfigDataObject config = viewComponent.getConfiguration();

		if (config != null) {

			ConfigType type = config.getType();

			if (type.hasProperty("selectedMetric")) {

				return (DataObject) config.get("selectedMetric");
			}
		}

		return null;
	}

	/** Determine whether this automatically selected metric has changed or not */
	protected boolean isAutoSelectionChanged() {

		DataObject thisAutoSelectedMetric = getAutoSelectedMetric();

		// A change means the metrics differ by equals. Going from null to a metric, or from a
		// metric to null, counts as a change.
		if (thisAutoSelectedMetric == null && lastAutoSelectedMetric == null) {
			return false;
		}

		if (thisAutoSelectedMetric != null && thisAutoSelectedMetric.equals(lastAutoSelectedMetric)) {
			return false;
		}

		return true;
	}


	/** A true/false indication of whether the Y axis is on the left or right of the chart area. */
	@Override
	public boolean isFirstYAxisOnLeft() {

		return true;
	}

	/**
	 * Determine the maximum number of points that can be plotted for this chart
	 *
	 * @return the maximum number of points that can be plotted for this chart
	 */
	public int getMaxPoints() {

		// One point for every 3 pixels of three quarters of the width. Example: width 400 gives
		// round(300) = 300, and 300 / 3 = 100. Width 401 gives round(300.75) = 301, and
		// floor(100.33) = 100. Width 0 gives 0.
		return (int) Math.floor((int) Math.round(0.75 * getWidth()) / 3.0);
	}

	/**
	 * Get the hidden metrics.
	 *
	 * @return the hidden metrics, never null.
	 */
	@NotNull
	public List<DataObject> getHiddenMetrics() {

		if (viewComponent != null) {

			return viewComponent.getHiddenMetrics();
		}

		// Never null: an empty list is returned when there is no view component.
		return Collections.emptyList();
	}


	/**
	 * Test if the given metric has been hidden or not.
	 *
	 * @param metric the metric to test
	 *
	 * @return true if it has been hidden, false false it has not been hidden
	 */
	public boolean isMetricHidden(DataObject metric) {

		if (viewComponent != null) {

			return viewComponent.isMetricHidden(metric);
		}

		return false;
	}

	/**
	 * Turn on the axis grid, based on default grid line settings for the chart.
	 *
	 * @param axis the axis to turn on the grid for
	 */
	@Override
	public void turnOnAxisGrid(JCAxis axis) {
		Color gridColor = getAxisGridColor();
		// With no grid color, the grid is hidden.
		if (gridColor != null) {

			// Build a chart style that can be set on the axis for
			// determining if a grid should be drawn and with what color.
			JCChartStyle style = new JCChartStyle();

			style.setLineStyle(new JCLineStyle(1, gridColor, 1));
			axis.setGridStyle(style);
			axis.setGridDefault(true);

			axis.setGridVisible(true);
		} else {

			axis.setGridVisible(false);
		}
	}

	public void setExternalLegendReadyToRender(boolean readyToRender) {

		externalLegendReadyToRender = readyToRender;
	}

	public boolean isExternalLegendReadyToRender() {

		return externalLegendReadyToRender;
	}

	@Override
	public void generateExtraSeriesData(List<SeriesData> seriesDataList) {

	}

	@Override
	public void setExtraSeriesStyle(ComponentContext componentContext, ChartDataView targetDV, List<DataObject> metrics, List<String> metricProperties, List<SeriesData> seriesDataList, int seriesIndex, SpecificTimeRange specTimeRange) {
	}
}

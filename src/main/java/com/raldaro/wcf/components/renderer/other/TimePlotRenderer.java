/*
 * Draws a metric as a small time plot with no axes or labels, and also outputs it as text, HTML,
 * AJAX, PDF, Excel or XML. Each output path first calls evaluateValue. It returns a metric
 * DataObject, or it writes a null or error rendering and returns null, which makes the caller
 * stop. The graphical paths then call createTimePlot, which builds a new chart config and TimePlot
 * from the renderer config and the instance fields on every call. For HTML the plot becomes an
 * image in the fragment object cache, or, for ie7/ie8 user agents, VML built by
 * InlineRendererHelper after layout. AJAX uses the same helper to write a canvas element and a
 * script call.
 */
package com.raldaro.wcf.components.renderer.other;

import com.raldaro.wcf.components.chart.TimePlot;
import com.raldaro.wcf.components.chart.TimePlotLayout;
import com.raldaro.wcf.components.renderer.basic.RendererUtils;
import com.raldaro.wcf.components.util.XmlMetricsSupport;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.component.ExcelContext;
import com.raldaro.wcf.core.component.FragmentObjectCache;
import com.raldaro.wcf.core.component.OutputType;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.component.UserAgent;
import com.raldaro.wcf.core.component.XmlContext;
import com.raldaro.wcf.core.component.theme.Theme;
import com.raldaro.wcf.core.component.theme.ThemeObject;
import com.raldaro.wcf.core.module.config.ConfigDataUtils;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.impl.ConfigDataObjectImpl;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigType;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigTypeRegistry;
import com.raldaro.wcf.core.module.renderer.RenderConfigImpl;
import com.raldaro.wcf.core.module.renderer.RendersNumberRelativeToMax;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.runtimevalue.impl.DataObjectRuntimeValueImpl;
import com.raldaro.wcf.core.renderers.BaseRenderer;
import com.raldaro.wcf.core.util.ColorUtils;
import com.raldaro.wcf.core.util.component.ActionRendererUtils;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.datasupport.util.ConversionUtils;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.jclass.chart.ChartDataView;
import com.raldaro.wcf.jclass.chart.ChartDataViewSeries;
import com.raldaro.wcf.jclass.chart.JCAxis;
import com.raldaro.wcf.jclass.chart.JCChartStyle;
import com.raldaro.wcf.jclass.chart.PlotArea;
import com.raldaro.wcf.jclass.sreport.EndOfFrameException;
import com.raldaro.wcf.jclass.sreport.JCFrame;
import com.raldaro.wcf.jclass.sreport.JCUnit;
import com.raldaro.wcf.jclass.util.swing.encode.JCEncodeComponent;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements RendersNumberRelativeToMax so that in cooperative table mode the caller can pass a
 * relative maximum through the RenderConfig, which createTimePlot writes onto the y axis as its
 * max.
 */
public class TimePlotRenderer extends BaseRenderer implements RendersNumberRelativeToMax {

    // ////////////////////////////////////////////////
    // Static Data Members

    private static final Log LOG = LogFactory.getLog(TimePlotRenderer.class);

    /**
     * Config property that holds the RuntimeValue giving the metric. When it is set, evaluateValue
     * uses it in place of the passed value, and renderXMLImpl passes it to the XML dump.
     */
    private static final String METRIC_PROPERTY_NAME = "metric";

    /**
     * Shared by all instances and incremented on each renderAjax call, so canvas ids differ
     * between renders. For example, id "abc" with the counter at 3 gives "abc.r3_canvas".
     */
    protected static int renderCount = 0;

    /**
     * Counts constructed instances. This class only increments it.
     */
    protected static int tpRendererInstance = 0;

    // ////////////////////////////////////////////////
    // Protected Static Data Members

    protected static final ConfigType RENDERER_TYPE = ConfigTypeRegistry.getType("renderer.wcf.time-plot",
            "Root");

    // ////////////////////////////////////////////////
    // Protected Data Members

    protected ConfigDataObject rootConfig;

    /**
     * Optional "timePlot" subtree of the root config, or null when it is unset. createTimePlot
     * builds its per-render renderer config from it.
     */
    protected ConfigDataObject rootTimePlotConfig;

    /**
     * Plot size in pixels, passed to setSize and setLayoutHints in createTimePlot. renderPDFImpl
     * narrows it temporarily to fit the frame.
     */
    protected int width;

    /**
     * Plot height in pixels, used together with width when sizing the chart and the VML span or
     * canvas.
     */
    protected int height;

    /**
     * When true, the plot marks its last point, and createTimePlot pads the plot area by half the
     * dot size so the dot fits.
     */
    protected boolean markLastPoint;

    /**
     * True only when tableRenderMode is exactly "cooperative". needsMaxValue returns it.
     */
    protected boolean cooperativeTableRender;

    /**
     * When true, the plot area is opaque with a theme background color, and the VML span and
     * canvas also get a background-color style.
     */
    protected boolean fillBackground;

    /**
     * Passed to TimePlot.setPointMarkerColorMode on every createTimePlot call.
     */
    protected TimePlot.PointMarkerColorMode pointMarkerColorMode;

    // ////////////////////////////////////////////////
    // Construction

    public TimePlotRenderer() {
        super();

        // Increments the static instance counter for each new renderer.
        ++tpRendererInstance;
    }

    /**
     * Builds a renderer in code rather than from a config tree. It creates an empty root config of
     * RENDERER_TYPE. rootTimePlotConfig stays null, and fillBackground and cooperativeTableRender
     * stay false. pointMarkerMode must be the exact name of a PointMarkerColorMode constant,
     * otherwise valueOf throws.
     */
    public static TimePlotRenderer getInstance(int width, int height, boolean markLastPointp, String pointMarkerMode) {
        TimePlotRenderer tpr = new TimePlotRenderer();
        tpr.width = width;
        tpr.height = height;
        tpr.markLastPoint = markLastPointp;
        tpr.pointMarkerColorMode = TimePlot.PointMarkerColorMode.valueOf(pointMarkerMode);
        tpr.rootConfig = new ConfigDataObjectImpl(RENDERER_TYPE);
        // config must be the same object as rootConfig, because createTimePlot reads
        // pointMarkerColor through config while the other lookups use rootConfig.
        tpr.config = tpr.rootConfig;
        // A random id keeps this instance's image cache keys and canvas ids apart from those of
        // other instances.
        tpr.id = UUID.randomUUID().toString(); // generate random identifier

        return tpr;
    }

    @Override
    protected void setPropertiesFromTreeConfigRoot(@NotNull ComponentContext componentContext,
            @NotNull ConfigDataObject myRootConfig) {
        // Sets every field that the render paths read. The enum conversion below throws if the
        // stored pointMarkerColorMode value is not a constant name.
        this.rootConfig = myRootConfig;
        this.width = myRootConfig.getInt("width");
        this.height = myRootConfig.getInt("height");
        this.markLastPoint = myRootConfig.getBoolean("markLastPoint");
        this.pointMarkerColorMode = TimePlot.PointMarkerColorMode.valueOf(myRootConfig.getEnumValue("pointMarkerColorMode"));
        this.fillBackground = (myRootConfig.getBoolean("fillBackground"));

        String tableRenderMode = rootConfig.getEnumValue("tableRenderMode");
        // Any other mode, including null, leaves cooperative rendering off, so needsMaxValue
        // returns false and no relative y-axis max is applied.
        cooperativeTableRender = "cooperative".equals(tableRenderMode); // direct match

        // Unset means createTimePlot starts from an empty renderer config instead of a copy of
        // this subtree.
        if (myRootConfig.isSet("timePlot")) {
            this.rootTimePlotConfig = (ConfigDataObject) myRootConfig.get("timePlot");
        } else {
            this.rootTimePlotConfig = null;
        }
    }

    // ////////////////////////////////////////////////
    // Implementation -- Text

    @NotNull
    protected String getRenderedTextImpl(@NotNull ComponentContext componentContext, @Nullable Object value,
            @Nullable RenderConfig renderConfig) {
        // The buffer collects whatever the null or error renderers write in text mode, because
        // evaluateValue gets it as out with html false and no output type.
        try {
            StringBuilder sb = new StringBuilder(256);
            // A new RenderConfigImpl is passed instead of the caller's renderConfig. With
            // outputType null and html false, renderNull and renderError take their text branch
            // and append to sb.
            value = evaluateValue(componentContext, new RenderConfigImpl(), sb, value, null, false);
            if (value != null) {

                DataObject metricDObj = (DataObject) value;

                TimeRange timeRange = componentContext.getTimeRange();
                Calendar timestamp = componentContext.getTimestamp();
                // Resolves the context's time range against its timestamp, so "current" and
                // "average" are read for that concrete interval.
                SpecificTimeRange specificTimeRange = timeRange.createTimeRange(timestamp);

                // The metric's "current" child holds the aggregate for the range. If it is
                // missing, the method falls through to return the buffer.
                DataObject metricCurrent = (DataObject) metricDObj.get("current", specificTimeRange);
                if (metricCurrent != null) {

                    Object averageValue = metricCurrent.get("average", specificTimeRange);
                    if (averageValue != null) {
                        // The average is converted to a double before formatting, whatever numeric
                        // type the data object stores.
                        double currentVal = ConversionUtils.convertToDouble(averageValue);

                        DataObject unit = null;
                        // The unit comes from the property that contains the metric. If there is
                        // no containment property, unit stays null.
                        Property containment = metricDObj.getContainmentProperty();
                        if (containment != null) {
                            unit = containment.getUnit();
                        }

                        return RendererUtils.getRenderedValueLabel(componentContext,
                                currentVal,
                                null,
                                true, /* include units */
                                unit,
                                true, /* include full name */
                                false, /* txt, not html */
                                null,
                                false /* show warning on no permission? */
                        );

                    }
                } // else render as string the value below

            }

            // Reached when evaluateValue returned null, in which case sb holds the null or error
            // text. Also reached when "current" or "average" is missing, in which case sb is still
            // empty because nothing was written for a valid metric.
            return sb.toString();

        } catch (IOException ioe) {
            // An IOException from evaluateValue yields an empty string instead of propagating.
            LOG.error("Exception evaluating metric value for text output", ioe);
            return "";
        }
    }

    // ////////////////////////////////////////////////
    // Implementation -- HTML

    protected void renderHTMLImpl(@NotNull RenderContext renderContext, @NotNull Appendable out,
            @Nullable Object value, @Nullable RenderConfig renderConfig) throws IOException {

        // Re-evaluate the value from the configured metric, if any
        value = evaluateValue(renderContext, renderConfig, out, value, null, true);
        // evaluateValue has already written a null or error rendering to out.
        if (value == null) {
            return;
        }

        UserAgent userAgent = renderContext.getUserAgent();
        // Only the ie user agent type at CSS level ie7 or ie8 gets inline VML. Every other agent
        // gets a cached image.
        if ((userAgent.getType() == UserAgent.Type.ie)
                && ((userAgent.getCssLevel() == UserAgent.CssLevel.ie7) || (userAgent.getCssLevel() == UserAgent.CssLevel.ie8))) {
            renderHTMLWithVML(renderContext, out, renderConfig, value);

        } else {
            renderHTMLWithImage(renderContext, out, renderConfig, value);
        }
    }

    /**
     * Renders the plot as an encoded image stored in the fragment object cache under a hashed key.
     * Without a cache, or on an IOException, it writes the plot's error renderer output instead.
     */
    protected void renderHTMLWithImage(RenderContext renderContext, Appendable out, RenderConfig renderConfig,
            Object value) throws IOException {

        TimePlot timePlot = createTimePlot(renderContext, value, renderConfig);
        DataRenderer errorRenderer = timePlot.getErrorRenderer();

        // Check if we have fragment object cache available
        FragmentObjectCache fragmentObjectCache;
        // Short-circuit evaluation means getFragmentObjectCache is only called when renderConfig
        // is non-null. The assignment inside the condition also sets the local for the else
        // branch.
        if ((renderConfig == null) || ((fragmentObjectCache = renderConfig.getFragmentObjectCache()) == null)) {
            LOG.error("Error -- no fragment object cache for storing Sparkline Renderer images");
            errorRenderer.renderHTML(renderContext, out, value);

        } else {
            // Render to fragment object cache
            try {
                final JCEncodeComponent.Encoding encoding;
                // PNG is chosen when the agent supports PNG or the request is not secure. GIF is
                // used only for secure requests from agents without PNG support.
                if (renderContext.getUserAgent().supports(UserAgent.Feature.png) || !renderContext.isSecure()) {
                    encoding = JCEncodeComponent.PNG;
                } else {
                    encoding = JCEncodeComponent.GIF;
                }

                // Compute criteria for caching
                StringBuilder sb = new StringBuilder(64);
                // Builds the cache key from the renderer id, encoding, the metric's unique id and
                // the concrete time range. For example, "wcf.sparkline.r1
                // encoding=png;id=m7;tr=T;" for id r1, a png short name, metric m7 and range T.
                sb.append("wcf.sparkline.").append(getId()).append(' ');
                sb.append("encoding=").append(encoding.getShortName()).append(';');
                sb.append("id=").append(((DataObject) value).getUniqueId()).append(';');
                sb.append("tr=");
                SpecificTimeRange spec = timePlot.getSpecificTimeRange();
                sb.append(spec.toString()).append(';');

                // Check if this is an active plot (vs. historical)
                Calendar timestamp = renderContext.getTimestamp();
                Date end = spec.getEnd();
                // If the range ends after the current timestamp, the data can still change.
                // Appending the timestamp gives each render its own key, while purely historical
                // ranges keep one key and reuse the cached image.
                if (end.getTime() > timestamp.getTimeInMillis()) {
                    // Incorporate timestamp for non-historical data
                    sb.append("now=").append(timestamp.getTime()).append(';');
                }

                // The MD5 hex digest, 32 hex characters, is used both as the cache key and in the
                // lookup URL, so the two always match.
                String cacheId = DigestUtils.md5Hex(sb.toString());
                timePlot.renderToHTML(renderContext,
                        out,
                        fragmentObjectCache.getLookupURL(cacheId),
                        fragmentObjectCache,
                        cacheId,
                        "",
                        null,
                        0,
                        encoding);
            } catch (IOException ioe) {
                LOG.error(ioe);
                // After logging, the error renderer replaces the image markup.
                errorRenderer.renderHTML(renderContext, out, value);
            }
        }
    }

    /**
     * Writes the plot as VML markup, computed from the laid-out chart's pixel coordinates rather
     * than from a rendered image.
     */
    protected void renderHTMLWithVML(RenderContext renderContext, Appendable out, RenderConfig renderConfig,
            Object value) throws IOException {
        TimePlot timePlot = createTimePlot(renderContext, value, renderConfig);

        // Zero series means no data is bound, so a null rendering is written as HTML (outputType
        // null, html true).
        if (timePlot.getDataView(0).getNumSeries() == 0) {
            renderNull(renderContext, renderConfig, out, null, null, true);
            return;
        }

        // populateData converts data values with the axes' toPixelDouble, so the layout must exist
        // before that call.
        timePlot.doLayout(); // Do the time plot's layout without rendering it,
                             // so that we can tell where to render it

        InlineRendererHelper dh = new InlineRendererHelper();
        // Extracts line segments, hole segments and the last-point mark; renderVML then only
        // writes strings.
        dh.populateData(timePlot);
        dh.renderVML(out);
    }

    // ////////////////////////////////////////////////
    // Implementation -- AJAX

    protected void renderAJAXImpl(@NotNull RenderContext renderContext, @Nullable RenderConfig renderConfig,
            @Nullable Object value) throws IOException {

        // Agents without html5 support get the HTML path wrapped in the action open and close
        // elements. renderHTMLImpl evaluates the value again by itself.
        if (!renderContext.getUserAgent().supports(UserAgent.Feature.html5)) {
            ActionRendererUtils.renderOpenElement(renderContext, renderConfig);
            renderHTMLImpl(renderContext, renderContext.getOut(), value, renderConfig);
            ActionRendererUtils.renderCloseElement(renderContext, renderConfig);
            return;
        }

        Appendable out = renderContext.getOut();

        // With outputType ajax, any null or error rendering goes through the AJAX branch of
        // renderNull or renderError.
        value = evaluateValue(renderContext, renderConfig, out, value, OutputType.ajax, false);

        if (value == null) {
            return;
        }

        TimePlot timePlot = createTimePlot(renderContext, value, renderConfig);

        // Same empty-data guard as the VML path, but the null rendering is written as AJAX output.
        if (timePlot.getDataView(0).getNumSeries() == 0) {
            renderNull(renderContext, renderConfig, out, null, OutputType.ajax, false);
            return;
        }

        // Layout must run before populateData so the pixel conversions are correct.
        timePlot.doLayout(); // Do the time plot's layout without rendering it,
                             // so that we can tell where to render it

        InlineRendererHelper dh = new InlineRendererHelper();
        dh.populateData(timePlot);

        // The canvas and its script call are placed between the action element's open and close
        // markup.
        ActionRendererUtils.renderOpenElement(renderContext, renderConfig);
        dh.renderAjax(renderContext);
        ActionRendererUtils.renderCloseElement(renderContext, renderConfig);

    }

    // ////////////////////////////////////////////////
    // Implementation -- PDF

    @Override
    protected void renderPDFImpl(@NotNull RenderPDFContext pdfContext, @Nullable Object value,
            @Nullable RenderConfig renderConfig) throws IOException {
        // out is null here. This is allowed because outputType pdf sends any null or error
        // rendering through the PDF branch, which does not use out.
        value = evaluateValue(pdfContext, renderConfig, null, value, OutputType.pdf, false);

        if (value == null) {
            return;
        }

        JCFrame frame = pdfContext.getPDFCurrentFrame();
        // The frame width is measured in points and compared directly with the configured pixel
        // width.
        double frame_width = frame.getSize().getWidth().getAs(JCUnit.POINTS);

        // Temporarily clamp the width to the size of the frame if necessary.

        int savedWidth = this.width; // Save and temporarily use new value
        // createTimePlot reads this.width, so the field itself is narrowed for this call. For
        // example, width 300 in a 250.7-point frame becomes 250.
        if (frame_width < this.width) {
            this.width = (int) Math.floor(frame_width);
        }

        TimePlot timePlot = createTimePlot(pdfContext, value, renderConfig);

        try {
            // If the plot does not fit the remaining frame, EndOfFrameException is caught and the
            // error renderer writes into the PDF instead.
            pdfContext.renderEmbedComponent(timePlot);
        } catch (EndOfFrameException eofe) {
            LOG.error(eofe);
            DataRenderer errorRenderer = timePlot.getErrorRenderer();
            errorRenderer.renderPDF(pdfContext, value);
        } finally {
            // The finally block restores the configured width even after an error, so later
            // renders are not left with the clamped value.
            this.width = savedWidth; // restore to configured width
        }
    }

    // ////////////////////////////////////////////////
    // Implementation -- Excel

    protected void renderExcelImpl(@NotNull ExcelContext excelContext, @Nullable Object value,
            @Nullable RenderConfig renderConfig, int colspan, int rowspan) {
        // Excel output is the same text as getRenderedTextImpl, that is, the formatted current
        // average or the null or error text.
        String text = getRenderedTextImpl(excelContext, value, renderConfig);
        // A colspan and rowspan of 1 or less use the single-cell form. Otherwise the cell is
        // merged across the spans.
        if ((colspan <= 1) && (rowspan <= 1)) {
            excelContext.addCell(text);
        } else {
            excelContext.addCell(text, colspan, rowspan);
        }
    }

    // ////////////////////////////////////////////////
    // Implementation -- Xml

    protected void renderXMLImpl(@NotNull XmlContext xmlContext, @Nullable Object value) throws IOException {
        // Uses a new RenderConfigImpl and no out. Null or error renderings go through the XML
        // branch.
        value = evaluateValue(xmlContext, new RenderConfigImpl(), null, value, OutputType.xml, false);

        if (value == null) {
            return;
        }

        TimeRange timeRange = xmlContext.getTimeRange();
        Calendar timestamp = xmlContext.getTimestamp();
        // The concrete range passed to the metric dump comes from the XML context's range and
        // timestamp.
        SpecificTimeRange specificTimeRange = timeRange.createTimeRange(timestamp);

        DataObject metric = (DataObject) value;
        RuntimeValue metricRV = (RuntimeValue) this.rootConfig.get(METRIC_PROPERTY_NAME);

        // Passes both the resolved metric and the configured runtime value to the dump, together
        // with the concrete time range.
        XmlMetricsSupport.dumpMetric(xmlContext, metric, null, metricRV, null, specificTimeRange);
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // // Implementation -- Shared
    // ////////////////////////////////////////////////////////////////////////////////////////////

    protected Object evaluateValue(@NotNull ComponentContext renderContext, @Nullable RenderConfig renderConfig,
            Appendable out, @Nullable Object value, OutputType outputType, boolean html) throws IOException {

        // When the metric property is set, it always overrides the passed value, even when the
        // runtime value is null. In that case value becomes null and a null rendering follows. The
        // method returns non-null only for a DataObject that TypeSupport reports as a metric.
        if (rootConfig.isSet(METRIC_PROPERTY_NAME)) {
            RuntimeValue metricRV;

            metricRV = (RuntimeValue) this.rootConfig.get(METRIC_PROPERTY_NAME);
            if (metricRV != null) {

                try {
                    // The runtime value is evaluated against the current context, so its result
                    // can depend on the page's time range or other context state.
                    value = metricRV.getValue(renderContext);
                } catch (RuntimeValueException rve) {
                    LOG.error("Error evaluating Sparkline Renderer metric rv ", rve);
                    // The exception is handed to the error renderer, and null tells the caller
                    // that output has already been written.
                    renderError(renderContext, renderConfig, out, rve, outputType, html);
                    return null;
                }

            } else {
                value = null;
            }
        }

        // If value is null, then render a null
        if (value == null) {
            // Null from either source produces the plot's null renderer output in the form chosen
            // by outputType or html.
            renderNull(renderContext, renderConfig, out, null, outputType, html);
            return null;

        } else if (!(value instanceof DataObject)) {
            // If this is not a data object, then render an "error"
            // string
            LOG.error("Error -- attempt to render a non-DataObject value " + value.getClass().getName()
                    + " with Sparkline Renderer");
            // Non-DataObject values produce an error rendering with no exception attached.
            renderError(renderContext, renderConfig, out, null, outputType, html);
            return null;

        } else {
            DataObject dObj = (DataObject) value;
            // A DataObject of a non-metric type is also rejected with an error rendering.
            if (!TypeSupport.isMetric(dObj)) {
                LOG.error("Error -- attempt to render a non-metric value " + dObj.getType().getQualifiedName()
                        + " with Sparkline Renderer");
                renderError(renderContext, renderConfig, out, null, outputType, html);
                return null;
            }
        }

        return value;
    }

    /**
     * Builds a plot with no bound value only to get its error renderer. It then picks the output
     * format: first by outputType, then by the html flag, and otherwise as text appended to out.
     * The context must be the subclass that matches outputType, or the cast fails.
     */
    protected void renderError(ComponentContext componentContext,
            RenderConfig renderConfig,
            @NotNull Appendable out,
            Exception exc,
            OutputType outputType,
            boolean html) throws IOException {

        TimePlot timePlot = createTimePlot(componentContext, null, renderConfig);
        DataRenderer errorRenderer = timePlot.getErrorRenderer();
        if (outputType == OutputType.pdf) {
            // The exception is passed as the value for the error renderer to show.
            errorRenderer.renderPDF((RenderPDFContext) componentContext, exc);

        } else if (outputType == OutputType.excel) {
            errorRenderer.renderExcel((ExcelContext) componentContext, exc);

        } else if (outputType == OutputType.xml) {
            errorRenderer.renderXML((XmlContext) componentContext, exc);

        } else if (outputType == OutputType.ajax) {
            errorRenderer.renderAJAX((RenderContext) componentContext, exc);

        } else if (html) {
            errorRenderer.renderHTML((RenderContext) componentContext, out, exc);

        } else {
            // The text branch is used when outputType is null and html is false, as in
            // getRenderedTextImpl.
            out.append(errorRenderer.getRenderedText(componentContext, out, null));
        }
    }

    /**
     * Mirrors renderError but uses the plot's null renderer, and always passes null as the value
     * in every format.
     */
    protected void renderNull(ComponentContext componentContext,
            RenderConfig renderConfig,
            @NotNull Appendable out,
            Exception exc,
            OutputType outputType,
            boolean html) throws IOException {

        TimePlot timePlot = createTimePlot(componentContext, null, renderConfig);
        DataRenderer nullRenderer = timePlot.getNullRenderer();
        if (outputType == OutputType.pdf) {
            nullRenderer.renderPDF((RenderPDFContext) componentContext, null);

        } else if (outputType == OutputType.excel) {
            nullRenderer.renderExcel((ExcelContext) componentContext, null);

        } else if (outputType == OutputType.xml) {
            nullRenderer.renderXML((XmlContext) componentContext, null);

        } else if (outputType == OutputType.ajax) {
            nullRenderer.renderAJAX((RenderContext) componentContext, null);

        } else if (html) {
            // The HTML branch is used when outputType is null and html is true, as in
            // renderHTMLImpl and renderHTMLWithVML.
            nullRenderer.renderHTML((RenderContext) componentContext, out, null);

        } else {
            out.append(nullRenderer.getRenderedText(componentContext, out, null));
        }

    }

    /**
     * Builds a new chart for each call. It creates a chart config with one metric binding, copies
     * renderer settings into it by property name, binds the value, and applies any relative y max.
     * It then creates the TimePlot: size, defaults, time range, background, marker settings, then
     * setProperties from the chart config. Last, it hides the legend, header, footer and axes, and
     * sets zero-padding layout and plot insets. value may be null, as renderError and renderNull
     * pass.
     */
    protected TimePlot createTimePlot(ComponentContext componentContext, Object value, RenderConfig renderConfig) {

        // The empty renderer-level config is typed by the value type of the root "timePlot"
        // property.
        ConfigDataObject rendererConfig = new ConfigDataObjectImpl(
                rootConfig.getType().getProperty("timePlot").getValueType());

        // Skipped when no timePlot subtree was configured.
        if (rootTimePlotConfig != null) {
            ConfigDataUtils.copy(rendererConfig, rootTimePlotConfig);
        }

        // root config

        ConfigType timePlotType = ConfigTypeRegistry.getType("component.wcf.chart.time-plot", "Root");
        // The check only runs when assertions are enabled. Without them, a missing type would fail
        // later when it is used.
        assert (timePlotType != null);
        ConfigDataObject tpChartConfig = new ConfigDataObjectImpl(timePlotType); // config
                                                                                 // for
                                                                                 // the
                                                                                 // timeplot
                                                                                 // object

        ConfigDataObject tpMetricDataNode = new ConfigDataObjectImpl(
                tpChartConfig.getType().getProperty("simpleMetricData").getValueType());
        // Creates the path Root, then simpleMetricData, then metricBindings, which the time plot
        // reads its metric from.
        tpChartConfig.set("simpleMetricData", tpMetricDataNode);

        ConfigDataObject tpBindingCDO = new ConfigDataObjectImpl(
                tpMetricDataNode.getType().getProperty("metricBindings").getValueType());
        List<ConfigDataObject> tpConfigBindingList = new ArrayList<ConfigDataObject>();
        // The list has exactly one binding. The value is bound to it below, and the y-axis max
        // goes on it.
        tpConfigBindingList.add(tpBindingCDO);
        tpMetricDataNode.set("metricBindings", tpConfigBindingList);

        // Only properties that the chart type also has, and that are set in the renderer config,
        // are copied across. Nested objects are copied recursively.
        copyCommonProperties(rendererConfig, tpChartConfig);

        // Bind the value as the metric of the time plot's single binding
        if (value instanceof DataObject) {
            // A null or non-DataObject value, as from renderNull and renderError, leaves the
            // binding without a metric.
            tpBindingCDO.set("metric", new DataObjectRuntimeValueImpl((DataObject) value));
        }

        // ////////////////////////////////////////////////////////////////////////////////////////////
        // // RELATIVE RENDERING | VERT axis | MAX
        // ////////////////////////////////////////////////////////////////////////////////////////////

        if (needsMaxValue()) {
            // A max of Double.MAX_VALUE or 0 means no usable maximum was supplied, and the axis
            // keeps its own scaling. For example, 120 sets yAxis.max to 120 so that plots in the
            // same table share a vertical scale.
            double relMaxValue = renderConfig.getRelativeMaxValue();
            if ((relMaxValue != Double.MAX_VALUE) && (relMaxValue != 0)) {
                ConfigProperty yAxisProp = tpBindingCDO.getType().getProperty("yAxis");
                // The yAxis node may already exist from copyCommonProperties. It is created only
                // when absent, so copied axis settings are kept.
                ConfigDataObject yAxisCDO = (ConfigDataObject) tpBindingCDO.get(yAxisProp);
                if (yAxisCDO == null) {
                    yAxisCDO = new ConfigDataObjectImpl(yAxisProp.getValueType());
                    tpBindingCDO.set(yAxisProp, yAxisCDO);
                }
                yAxisCDO.set("max", relMaxValue);
            }
        }

        // ////////////////////////////////////////////////////////////////////////////////////////////
        // // CONFIGURE TIME PLOT OBJECT
        // ////////////////////////////////////////////////////////////////////////////////////////////

        TimePlot timePlot = new TimePlot(null, false);

        // share properties
        timePlot.setSize(this.width, this.height);
        // Defaults are loaded from the chart config before the overrides below, and setProperties
        // later applies the config on top of them.
        timePlot.initDefaults(componentContext, tpChartConfig);
        // Passing null for the range argument leaves the choice of range to the plot and the
        // context.
        timePlot.setTimeRange(componentContext, null);

        // no need to draw axis frame
        timePlot.getChartArea().setAxisBoundingBox(false);

        // Turn some of the time plot defaults back off so that the
        // loading of the config won't automatically turn them on
        timePlot.setPlotAreaBGGradient(false);
        // When filling, the plot area takes its background from the theme's "alarm-count-colors"
        // palette named "none". populateData later reads that color for the VML and canvas
        // backgrounds.
        if (this.fillBackground) {
            timePlot.getChartArea().getPlotArea().setOpaque(true);
            Theme theme = componentContext.getTheme();
            ThemeObject alarmNullStyle = theme.get("/theme/public/style[@name=\"alarm-count-colors\"]"
                       + "/palette[@name=\"none\"]");

            // A theme without that palette fails here only when assertions are enabled. Otherwise
            // getColor is called on null.
            assert(alarmNullStyle != null): "Broken theme.xml; 'alarm-count-colors' not found.";

            Color bgColor = alarmNullStyle.getColor("background-color");
            timePlot.getChartArea().getPlotArea().setBackground(bgColor);
        } else {
            timePlot.getChartArea().getPlotArea().setOpaque(false);
        }

        timePlot.setMarkLastPoint(this.markLastPoint);
        timePlot.setPointMarkerColorMode(this.pointMarkerColorMode);
        try {
            // Reads pointMarkerColor through config. If evaluation fails, a warning is logged and
            // the marker color is not set, but the plot is still built.
            timePlot.setPointMarkerPropertyColor(PropertyAccessor.getColor(componentContext, config, "pointMarkerColor"));
        } catch (RuntimeValueException rve) {
            LOG.warn("Exception evaluating pointMarkerColor property for sparkline renderer", rve);
        }
        // Runs after the overrides above, so the configured appearance is applied last for the
        // properties it sets.
        timePlot.setProperties(componentContext, tpChartConfig); // time plot
                                                                 // object's
                                                                 // appearance

        // default tooltip text disabled for sparkline
        timePlot.setSelection(false);

        // margins
        timePlot.getLegend().setVisible(false);
        // The header, footer and both axes are hidden so the plot fills the whole component.
        timePlot.getHeader().setVisible(false);
        timePlot.getFooter().setVisible(false);
        timePlot.getChartArea().getXAxis(0).setVisible(false);
        timePlot.getChartArea().getYAxis(0).setVisible(false);

        // Zero horizontal and vertical padding lets the chart area use the full component size.
        TimePlotLayout tpl = new TimePlotLayout();
        tpl.setHorizontalPadding(0);
        tpl.setVerticalPadding(0);
        timePlot.setLayout(tpl);

        // The chart area is given the full width by height rectangle at the origin.
        timePlot.setLayoutHints(timePlot.getChartArea(), new Rectangle(0, 0, width, height));

        PlotArea plotArea = timePlot.getChartArea().getPlotArea();
        if (this.markLastPoint == true) {
            // The dot is 2 pixels wider than the line, and the padding is half of it, rounded up.
            // For example, line width 1 gives dot 3, pad 2, and 3 at top and bottom. populateData
            // uses the same dot-size formula.
            int dotSize = 2 + timePlot.getDataView(0).getChartStyle(0).getLineWidth();
            int pad = (dotSize + 1) / 2;
            plotArea.setLeft(pad);
            plotArea.setRight(pad);
            plotArea.setTop(pad + 1);
            plotArea.setBottom(pad + 1);
        } else {
            // Without the last-point mark, there is 1 pixel at top and bottom and no side inset.
            plotArea.setTop(1);
            plotArea.setBottom(1);
            plotArea.setLeft(0);
            plotArea.setRight(0);
        }

        return timePlot;
    }

    /**
     * Recursively copies set properties from source to destination when the destination type has a
     * property with the same name. Names unknown to the destination make getProperty throw
     * IllegalArgumentException, and that property is skipped. If either argument is null, nothing
     * happens.
     */
    protected void copyCommonProperties(ConfigDataObject sourceConfig, ConfigDataObject destConfig) {

        if ((sourceConfig == null) || (destConfig == null)) {
            return;
        }
        Collection<ConfigProperty> rendererProperties = sourceConfig.getType().getProperties();
        for (ConfigProperty sourceProperty : rendererProperties) {
            ConfigProperty destProperty = null;
            try {
                destProperty = destConfig.getType().getProperty(sourceProperty.getName());
            } catch (IllegalArgumentException iae) {
                destProperty = null;
            }

            if ((destProperty != null) && sourceConfig.isSet(sourceProperty)) {

                Collection<ConfigProperty> subprops = sourceProperty.getValueType().getProperties();
                // A type with subproperties is treated as nested unless it is an enum. Enums, and
                // types with no subproperties, are copied as leaf values.
                if ((subprops != null) && !subprops.isEmpty() && !sourceProperty.getValueType().isEnum()) {
                    // not leaf. Recur.

                    if (sourceProperty.isMany()) {
                        List<ConfigDataObject> sourceDOList = (List<ConfigDataObject>) sourceConfig.get(sourceProperty);
                        List<ConfigDataObject> destDOList = (List<ConfigDataObject>) destConfig.get(destProperty);
                        // A missing or empty destination list is replaced by a new list registered
                        // on the destination before items are matched.
                        if ((null == destDOList) || destDOList.isEmpty()) {
                            destDOList = new ArrayList<ConfigDataObject>();
                            destConfig.set(destProperty, destDOList);
                        }
                        int i = 0;
                        for (ConfigDataObject sourceDO : sourceDOList) {
                            ConfigDataObject destDO;
                            // Items are paired by index. For example, 3 source items and 1
                            // existing destination item reuse destination item 0 and append 2 new
                            // objects.
                            if (destDOList.size() > i) {
                                destDO = destDOList.get(i);
                            } else {
                                destDO = new ConfigDataObjectImpl(destProperty.getValueType());
                                destDOList.add(destDO);
                                // update destConfig with the modified list
                                destConfig.set(destProperty, destDOList);
                            }
                            i++;
                            copyCommonProperties(sourceDO, destDO);
                        }
                    } else {
                        ConfigDataObject sourceDO = (ConfigDataObject) sourceConfig.get(sourceProperty);
                        ConfigDataObject destDO = (ConfigDataObject) destConfig.get(destProperty);
                        // A missing nested destination object is created from the destination
                        // property's type before the recursive copy.
                        if (destDO == null) {
                            destDO = new ConfigDataObjectImpl(destProperty.getValueType());
                            destConfig.set(destProperty, destDO);
                        }
                        copyCommonProperties(sourceDO, destDO);

                    }

                } else {
                    // leaf, just copy value
                    Object value = sourceConfig.get(sourceProperty);
                    // The leaf value is set on the destination exactly as it was read from the
                    // source.
                    destConfig.set(destProperty, value);
                }
            }

        }
    }

    // a max value is only needed in cooperative table rendering mode
    @Override
    public boolean needsMaxValue() {
        // The relative maximum is only requested when cooperative table rendering is on.
        return this.cooperativeTableRender;
    }

    /**
     * Inner class that reads the outer fillBackground and getId. populateData must run once, after
     * chart layout, before renderVML or renderAjax. Segments are kept in parallel lists: index i
     * of xPoints, yPoints and lineColors describes segment i, and a null color means the segment
     * is skipped. Double.MAX_VALUE marks a missing value, matching how series values are tested.
     */
    public class InlineRendererHelper {

        /**
         * Pixel x coordinates, one list per line segment.
         */
        private List<List<Double>> xPoints = new ArrayList<List<Double>>();

        private List<List<Double>> yPoints = new ArrayList<List<Double>>();

        private List<Color> lineColors = new ArrayList<Color>();

        /**
         * Stays Double.MAX_VALUE until a valid last-point mark is found. Renderers then omit the
         * dot in VML, or pass null in AJAX.
         */
        private Double dotX = Double.MAX_VALUE;

        private Double dotY = Double.MAX_VALUE;

        /**
         * Symbol color of the second series, or null when there is no such series.
         */
        private Color dotColor = null;

        private Color bgColor = null;

        /**
         * Set to 2 plus the line width, the same formula createTimePlot uses for padding.
         */
        private int dotSize;

        private int lineWidth = 1;

        /**
         * Copied from the chart in populateData and used as the span or canvas size.
         */
        private int rendererWidth = 0;

        private int rendererHeight = 0;

        /**
         * When using inline rendering, we will need to know a number of things
         * such as the x and y points of the data view plot lines, and the
         * position of the last point. This code grabs that data. That way the
         * chart rendering can be done by the renderVML function below, without
         * using any Swing-dependent JClass rendering methods.
         */
        public void populateData(TimePlot chart) {
            // Walks series 0 and splits it into segments at holes, which are points with a
            // Double.MAX_VALUE x or y. For example, with points A, B, hole, hole, C, D and a hole
            // color, the result is [A,B] in the line color, [B,C] in the hole color, and [C,D] in
            // the line color.
            rendererWidth = chart.getWidth();
            rendererHeight = chart.getHeight();
            bgColor = chart.getChartArea().getPlotArea().getBackground();

            ChartDataView dv = chart.getDataView(0);
            JCAxis xAxis = dv.getXAxis();
            JCAxis yAxis = dv.getYAxis();
            ChartDataViewSeries series = dv.getSeries(0);
            // maxIndex is inclusive, so the loop runs to i <= lastPoint.
            int lastPoint = series.maxIndex();

            JCChartStyle style = dv.getChartStyle(0);
            JCChartStyle holeStyle = dv.getHoleStyle(0);
            Color styleColor = style.getLineColor();
            Color holeStyleColor = null;
            if (holeStyle != null) {
                // The hole style's line color colors the segments that bridge holes.
                holeStyleColor = holeStyle.getLineColor();
                // If holeStyle is null, then holeStyleColor is null.
                // This will mean that we will leave holes transparent.
            }
            lineWidth = style.getLineWidth();
            // The dot size follows the line width. For example, width 2 gives a 4-pixel dot.
            dotSize = 2 + lineWidth;

            double currX = Double.MAX_VALUE;
            double currY = Double.MAX_VALUE;
            boolean inHole = false;

            // Set up arrays to hold a space delimited array of arrays, which
            // is just what the data point renderer expects

            boolean firstPoint = true;
            List<Double> currXPoints = new ArrayList<Double>();
            List<Double> currYPoints = new ArrayList<Double>();
            // Segment 0 is registered before the loop. Its color is added only when the first data
            // point is seen.
            xPoints.add(currXPoints);
            yPoints.add(currYPoints);

            for (int i = 0; i <= lastPoint; ++i) {
                double dataX = series.getX(i);
                double dataY = series.getY(i);

                // A point counts as data only if both coordinates differ from Double.MAX_VALUE.
                if (dataX != Double.MAX_VALUE && dataY != Double.MAX_VALUE) {
                    // If we have any data at all, set the line style
                    // equal to the line style on the data view
                    if (firstPoint) {
                        // Adding the color here, rather than before the loop, means leading holes
                        // add nothing. The first real point starts segment 0.
                        lineColors.add(styleColor);
                        firstPoint = false;
                    }

                    // Point has data
                    currX = xAxis.toPixelDouble(dataX);
                    // Converts data values to pixels using the laid-out axes.
                    currY = yAxis.toPixelDouble(dataY);
                    currXPoints.add(currX);
                    currYPoints.add(currY);

                    // The point has already been appended to the hole segment, so the bridge ends
                    // at this point.
                    if (inHole) {
                        // This section begins new array only when the previous
                        // point was in a hole.

                        if (i == lastPoint) {
                            // If this is the last, then don't add another empty
                            // one
                            // We'll set dotX and dotY later
                        } else {
                            // Create a new array
                            currXPoints = new ArrayList<Double>();
                            // A new normal segment starts with the same point that closed the hole
                            // bridge, so the line continues without a gap.
                            currYPoints = new ArrayList<Double>();
                            xPoints.add(currXPoints);
                            yPoints.add(currYPoints);

                            // Repeat the point that started the hole, to
                            // get a continuous line
                            currXPoints.add(currX);
                            currYPoints.add(currY);

                            // Set the line color back do the data view's
                            // normal
                            lineColors.add(styleColor);
                        }
                        // Reset so the next missing point starts a new hole segment.
                        inHole = false;
                    }
                } else {
                    // Point has no data
                    if (i == lastPoint || inHole || currX == Double.MAX_VALUE
                            || currY == Double.MAX_VALUE) {
                        // If at the end or already in a hole then don't create
                        // any new arrays
                    } else {
                        // Create a new array
                        currXPoints = new ArrayList<Double>();
                        // The hole segment starts with the last real point. Later points stay in
                        // it until the next real point closes it.
                        currYPoints = new ArrayList<Double>();
                        xPoints.add(currXPoints);
                        yPoints.add(currYPoints);

                        // Repeat the point that started the hole, so
                        // that it looks like we have grey nulls
                        currXPoints.add(currX);
                        currYPoints.add(currY);

                        // Set the line color to the holeStyle
                        if (holeStyleColor != null) {
                            // The hole bridge is drawn in the hole style's color.
                            lineColors.add(holeStyleColor);
                            // If the hole style is null, then the arrays
                            // are missing in places and we'll have holes
                            // in the line with no need to color anything.
                        } else {
                            // Without a hole style, the bridge segment gets a null color. Both
                            // renderers skip it, leaving a visible gap.
                            lineColors.add(null);
                        }
                        inHole = true;
                    }
                }
            } // for loop

            // True only when no point in series 0 had data. Then xPoints holds one empty segment,
            // and the null color makes the renderers skip it.
            if (firstPoint) {
                // Nothing really matters anyway if firstPoint is true.
                // lineColors is going to be an empty list.
                // But just in case lineColors is consulted somehow, it would be
                // better to give it a list with a single null entry than no
                // entries at all.
                // Doesn't matter what is added, since the xPoints and yPoints
                // arrays should be empty.
                lineColors.add(null);
            }

            // ////////////////////////////////////////////////////////////////////////////////////////////
            // // DOT SERIES
            // ////////////////////////////////////////////////////////////////////////////////////////////

            if (dv.getNumSeries() > 1) {
                // The second data series holds the mark for the last point
                ChartDataViewSeries dotSeries = dv.getSeries(1);
                // The second series holds the last-point mark. Its symbol color becomes the dot
                // color.
                JCChartStyle dotStyle = dv.getChartStyle(1);
                dotColor = (dotStyle.getSymbolColor());
                // Draw the mark
                lastPoint = dotSeries.maxIndex();
                // Scans backwards and stops at the last index with both coordinates present. If
                // none is found, dotX and dotY keep their missing value.
                for (int i = lastPoint; i >= 0; --i) {
                    double dotDataX = dotSeries.getX(i);
                    double dotDataY = dotSeries.getY(i);
                    if (dotDataX != Double.MAX_VALUE && dotDataY != Double.MAX_VALUE) {
                        dotX = xAxis.toPixelDouble(dotDataX);
                        dotY = yAxis.toPixelDouble(dotDataY);
                        break;
                    }
                }
            }
        }

        /**
         * The aim of this method is to develop VML graphics in-line in a single
         * HTML document. It renders the '<span> ... elements; to be interpreted
         * by the VML support of older versions of Internet Explorer
         */
        public void renderVML(Appendable out) throws IOException {
            // Writes a relatively positioned span of the chart's size, then one polyline per
            // segment with a non-null color, with coordinates rounded to whole pixels, then an
            // oval for the dot. The dot's box is offset by half its size. For example, dotX 99.6
            // and size 3 give left 100 - 2 = 98.
            out.append("<span class=\"containsVML\" style=\"display: inline-block; ")
                    .append("position: relative; overflow: hidden; ")
                    .append("width: ").append(Integer.toString(rendererWidth)).append("px; ")
                    .append("height: ").append(Integer.toString(rendererHeight)).append("px;");

            // fill the background if configured
            if (fillBackground) {
                // Uses the plot area background that populateData read, which is the theme color
                // set in createTimePlot.
                out.append(" background-color: ").append(ColorUtils.fromColor(bgColor)).append(";");
            }

            out.append("\">");

            // Render the lines
            for (int i = 0; i < xPoints.size(); ++i) {
                List<Double> lineXPoints = xPoints.get(i);
                List<Double> lineYPoints = yPoints.get(i);
                Color lineColor = lineColors.get(i);
                // Null-colored segments are hole gaps or the empty-chart placeholder, and nothing
                // is drawn for them.
                if (lineColor == null) {
                    // If lineColor is null, then we either have an entirely
                    // empty chart, or we have a hole in the line

                    continue;
                }
                String lineColorString = ColorUtils.fromColor(lineColor);
                // Null for a fully opaque color, in which case no opacity attribute is written.
                String lineOpacity = getVMLOpacityPercentage(lineColor);
                boolean first = true;
                // The first point also opens the polyline tag. Later points are comma-joined,
                // giving "x,y,x,y" pairs.
                for (int j = 0; j < lineXPoints.size(); ++j) {
                    if (first) {
                        out.append("<v:polyline")
                                .append(" style=\"position:absolute;top:0px;left:0px;\"")
                                .append(" filled=\"false\"")
                                .append(" points=\"");
                        first = false;
                    } else {
                        out.append(',');
                    }
                    // Coordinates are rounded to the nearest long before output.
                    out.append(Long.toString(Math.round(lineXPoints.get(j))))
                            .append(',')
                            .append(Long.toString(Math.round(lineYPoints.get(j))));
                }

                out.append("\">");
                out.append("<v:stroke color=\"").append(lineColorString).append("\"")
                        .append(" weight=\"").append(Integer.toString(lineWidth)).append("\"");
                if (lineOpacity != null) {
                    out.append(" opacity=\"").append(lineOpacity).append("\"");
                }
                out.append("/>");
                out.append("</v:polyline>");
            }

            // The dot is drawn only if populateData found a valid last-point mark.
            if ((dotX != Double.MAX_VALUE) && (dotY != Double.MAX_VALUE)) {
                out.append("<v:oval")
                        .append(" style=\"position:absolute;top:")
                        .append(Long.toString(
                                Math.round(dotY) - Math.round((dotSize / 2.0))
                                ))
                        .append(";left:")
                        .append(Long.toString(
                                Math.round(dotX) - Math.round((dotSize / 2.0))
                                ))
                        .append(";width:")
                        .append(Integer.toString(dotSize))
                        .append(";height:")
                        .append(Integer.toString(dotSize))
                        .append(";\"")
                        .append(" stroked=\"false\"")
                        .append(">");
                // The fill uses the second series' symbol color.
                out.append("<v:fill color=\"").append(ColorUtils.fromColor(dotColor))
                        .append("\"/>");
                out.append("</v:oval>");
            }

            out.append("</span>");
        }

        /**
         * Writes an empty canvas of the chart's size to the page output. It writes a
         * Chart.drawCanvasPlotLine call to the script output that passes the segment arrays and
         * dot data to the client-side drawing code.
         */
        public void renderAjax(RenderContext renderContext) throws IOException {

            StringBuilder canvasIdSB = new StringBuilder(64);
            // The post-increment of the shared counter makes every call produce a new canvas id.
            canvasIdSB.append(getId()).append('.').append("r").append(Integer.toString(renderCount++)).append("_canvas");
            String canvasId = canvasIdSB.toString();

            // Create the associated canvas element.

            Appendable out = renderContext.getOut();
            out.append("<canvas width=\"").append(Integer.toString(rendererWidth))
                    .append("\" height=\"").append(Integer.toString(rendererHeight))
                    .append("\" id=\"").append(canvasId).append("\"");

            // The canvas background is set only when fillBackground is on, using the same color as
            // the VML path.
            if (fillBackground) {
                out.append(" style=\"background-color: ").append(ColorUtils.fromColor(bgColor))
                        .append(";\"");
            }

            out.append(">")
                    .append("</canvas>");

            // Create the arguments for drawCanvasPlotLine

            StringBuilder xPointsSB = new StringBuilder(256);
            StringBuilder yPointsSB = new StringBuilder(256);
            StringBuilder colorsSB = new StringBuilder(256);
            xPointsSB.append("[");
            yPointsSB.append("[");
            colorsSB.append("[");
            for (int i = 0; i < xPoints.size(); ++i) {
                Color lineColor = lineColors.get(i);
                // Skipped segments add nothing to any of the three arrays, so the arrays stay
                // aligned by position.
                if (lineColor == null) {
                    // If lineColor is null, then we either have an entirely
                    // empty chart, or we have a hole in the line
                    continue;
                }
                List<Double> currXPoints = xPoints.get(i);
                List<Double> currYPoints = yPoints.get(i);

                if (i > 0) {
                    xPointsSB.append(',');
                    yPointsSB.append(',');
                    colorsSB.append(',');
                }
                xPointsSB.append("[");
                yPointsSB.append("[");
                for (int j = 0; j < currXPoints.size(); ++j) {

                    if (j > 0) {
                        xPointsSB.append(',');
                        yPointsSB.append(',');
                    }
                    // Pixel values are rounded to whole numbers, as in the VML output.
                    xPointsSB.append(Long.toString(Math.round(currXPoints.get(j))));
                    yPointsSB.append(Long.toString(Math.round(currYPoints.get(j))));
                }

                xPointsSB.append("]");
                yPointsSB.append("]");
                // Segment colors use toRGBColorString, while the dot and background use fromColor.
                colorsSB.append("\"").append(ColorUtils.toRGBColorString(lineColor)).append("\"");
            }

            xPointsSB.append("]");
            yPointsSB.append("]");
            colorsSB.append("]");

            // Draw the canvas plot line using ajax method
            Appendable scriptOut = renderContext.getScriptOut();
            // The arguments are, in order: canvas id, nested x arrays, nested y arrays, colors,
            // line width, dot x, dot y, dot color and dot size. A missing dot position is written
            // as null.
            scriptOut.append("Chart.drawCanvasPlotLine(\"")
                    .append(canvasId)
                    .append("\",").append(xPointsSB.toString())
                    .append(",\n").append(yPointsSB.toString())
                    .append(",\n").append(colorsSB.toString())
                    .append(",\n").append(Integer.toString(lineWidth))
                    .append(",").append((dotX == Double.MAX_VALUE) ? "null" : Long.toString(Math.round(dotX))).append(',')
                    .append((dotY == Double.MAX_VALUE) ? "null" : Long.toString(Math.round(dotY))
                            ).append(',');

            // dotColor is null when the view had no second series.
            if (dotColor == null) {
                scriptOut.append("null");
            } else {
                scriptOut.append("\"").append(ColorUtils.fromColor(dotColor)).append("\"");
            }
            scriptOut.append(",").append(Integer.toString(dotSize))
                    .append(");\n");

        }

        // Purpose: Converts a color's alpha, which is an int, to a percentage.
        // Only applies to VML based code, where opacity has to be a percentage.
        protected String getVMLOpacityPercentage(Color color) {
            // Fully opaque colors return null. Otherwise alpha is scaled to a rounded percentage.
            // For example, alpha 128 gives 128/255 = 0.502, which becomes "50%".
            if (color.getAlpha() != 255) {

                long percent = Math.round((color.getAlpha() / 255.0) * 100);
                return Long.toString(percent) + "%";
            }
            return null;
        }


    }
}

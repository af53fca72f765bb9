package com.raldaro.wcf.components.chart;

import com.raldaro.wcf.components.chart.metadata.DataIndexMetaData;
import com.raldaro.wcf.components.chart.properties.BoundsMethod;
import com.raldaro.wcf.components.chart.properties.TimelineAnnotationChartLabel;
import com.raldaro.wcf.components.chart.properties.highlow.HighLowChart;
import com.raldaro.wcf.components.chart.util.NullFriendlyStack;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ActionScriptHandler;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ComponentInfo;
import com.raldaro.wcf.core.component.OutputType;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.component.UserAgent;
import com.raldaro.wcf.core.component.ViewComponentContainer;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigTypeRegistry;
import com.raldaro.wcf.core.module.config.wcfdo.EnumConfigType;
import com.raldaro.wcf.core.module.renderer.UnitRenderer;
import com.raldaro.wcf.core.timerange.CustomTimeRange;
import com.raldaro.wcf.core.timerange.LastNTimeRange;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.datasupport.util.ConversionUtils;
import com.raldaro.wcf.jclass.chart.ChartDataView;
import com.raldaro.wcf.jclass.chart.ChartDataViewSeries;
import com.raldaro.wcf.jclass.chart.JCAxis;
import com.raldaro.wcf.jclass.chart.JCChartArea;
import com.raldaro.wcf.jclass.chart.JCChartLabel;
import com.raldaro.wcf.jclass.chart.JCChartLabelManager;
import com.raldaro.wcf.jclass.chart.JCEnvelope;
import com.raldaro.wcf.jclass.chart.JCMarker;
import com.raldaro.wcf.jclass.chart.JCPieChartFormat;
import com.raldaro.wcf.jclass.chart.JCThreshold;
import com.raldaro.wcf.jclass.util.ImageMapInfo;
import com.raldaro.wcf.jclass.util.JCNumberUtil;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.ajax.BaseAjaxDelegate;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.util.ComponentUtils;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;
import com.raldaro.wcf.portal.viewcomponents.CoopLayoutComponent;
import com.raldaro.wcf.portal.viewcomponents.CoopLayoutManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * The base AJAX delegate for the {@link AbstractChartComponent}.
 */
public class BaseAjaxChart<T extends AbstractChartComponent> extends BaseAjaxDelegate<T>
{
    private static final Log LOG = LogFactory.getLog(BaseAjaxChart.class);

    // Tag IDs for use in image maps
    protected static final String PLOT_AREA_ID_PREFIX = "ChartPA";
    protected static final String CHART_AREA_ID_PREFIX = "ChartCA";
    protected static final String LEGEND_ID_PREFIX = "ChartLG";
    protected static final String CHART_LABEL_ID_PREFIX = "ChartCL";
    protected static final String AXIS_AREA_ID_PREFIX = "ChartAX";

    public static final String ACTION_CUSTOMIZE_CHART = "customizeChart";
    public static final String PARAM_SHOW_ZOOM_CONTROLS = "showZoomControls";
    public static final String PARAM_CHART_TYPE_SELECT = "chartTypeSelect";
    public static final String PARAM_HONOR_BOUNDS = "honorBounds";
    public static final String PARAM_BOUNDS_OVERRIDE = "boundsOverride";
    public static final String PARAM_HIDE_METRIC = "hideMetric";
    public static final String PARAM_METRIC = "metric";
    public static final String PARAM_TOGGLE = "toggle";
    public static final String BOUNDS_OVERRIDE_DEFAULT_VALUE = "default";
    
    public static final String CHART_TYPE_SELECT_LABEL = "chartTypeSelectLabel";
    public static final String CUSTOMIZER_BOUNDS_LABEL = "customizerBoundsLabel";
    public static final String CUSTOMIZER_METRICS_LABEL = "customizerMetricsLabel";
    public static final String CUSTOMIZER_OPTIONS_LABEL = "customizerOptionsLabel";
    public static final String CUSTOMIZER_HONOR_BOUNDS_ON_LABEL = "customizerHonorBoundsOnLabel";
    public static final String CUSTOMIZER_HONOR_BOUNDS_OFF_LABEL = "customizerHonorBoundsOffLabel";
    public static final String CUSTOMIZER_BOUNDS_DEFAULT_LABEL = "customizerBoundsDefaultLabel";
    public static final String CUSTOMIZER_BOUNDS_AUTO_LABEL = "customizerBoundsAutoLabel";
    public static final String CUSTOMIZER_BOUNDS_DATA_LABEL = "customizerBoundsDataLabel";
    public static final String CUSTOMIZER_BOUNDS_DATA_VS_CALIBRATED_LABEL = "customizerBoundsDataVsCalibratedLabel";

    // Export capabilities
    private boolean supportsCsv;
    private boolean supportsExcel;
    private boolean supportsPdf;
    private boolean supportsXml;
    
    // The hash of the time range, config params used to render the chart
    private byte[] inputsHash;
    
    private static final String[][] customizerChartTypeImage_attr = {
            {"style", "vertical-align: bottom; margin-right: 5px;"}
    };
    private static final String[][] customizerCheckmarkImageVisible_attr = {
            {"style", "vertical-align: baseline; margin-right: 5px; visibility: inherit;"}
    };
    private static final String[][] customizerCheckmarkImageHidden_attr = {
            {"style", "vertical-align: baseline; margin-right: 5px; visibility: hidden;"}
    };

    public BaseAjaxChart(T viewComponent, Container container)
    {
        super(viewComponent, container);

        // Export support is read once, when the delegate is built.
        ComponentInfo info = viewComponent.getInfo();
        supportsCsv = info.isOutputTypeSupported(OutputType.csv);
        supportsExcel = info.isOutputTypeSupported(OutputType.excel);
        supportsPdf = info.isOutputTypeSupported(OutputType.pdf);
        supportsXml = info.isOutputTypeSupported(OutputType.xml);
    }

    public boolean isSupportsCsv()
    {
        return supportsCsv;
    }

    public boolean isSupportsExcel()
    {
        return supportsExcel;
    }

    public boolean isSupportsPdf()
    {
        return supportsPdf;
    }

    public boolean isSupportsXml()
    {
        return supportsXml;
    }
    
    @Override
    public void renderComponent(@NotNull RenderContext renderContext) throws IOException
    {
        // The component must have created its chart before a full render. Without it, nothing can
        // be cleared or sized.
        AbstractBaseChart chart = viewComponent.getChart(); 
        if (chart == null)
        {
            throw new RuntimeException("Cannnot render, chart instance has not been created.");
        }
        
        // If we are not collapsed but it has been marked, reset it
        if (!determineCollapsed())
        {
            // Clears a not-rendered-in-co-op mark only when neither this component nor any
            // container above it is collapsed.
            viewComponent.markNotRenderedInCoopLayout(false);
        }

        // Clear the previous chart
        viewComponent.clearChart(chart);

        // Default the size
        viewComponent.setChartSize(chart);

        // Set up initial defaults
        viewComponent.initDefaults(chart, renderContext);

        // Set the time range
        chart.setTimeRange(renderContext, null);

        List<String> siblingIds = null;
        if (viewComponent.isIncludedInCoopLayout())
        {
            CoopLayoutManager clm = viewComponent.coopLayoutManager;
            if (clm!=null)
            {
                List<CoopLayoutComponent> siblings = clm.getLayoutComponents();
                siblingIds = new ArrayList<>();
                for (CoopLayoutComponent sib : siblings)
                {
                    // Every component in the co-op layout must be an AbstractChartComponent, or
                    // this cast fails. siblingIds stays null when the chart is outside a co-op or
                    // has no manager.
                    AbstractChartComponent acc = (AbstractChartComponent)sib;
                    siblingIds.add(acc.getGuid());
                }
            }
        }
        
        // Render the chart and its associated HTML
        renderToHTML(viewComponent.chart, renderContext, siblingIds);
        
        if (viewComponent.externalLegend)
        {
            // set up defaults and configs
            viewComponent.applyConfiguration(chart, renderContext);

            // For an external legend, configuration is applied again and recalculated after the
            // HTML is written, so the legend is computed from a configured chart.
            chart.recalc();

            viewComponent.calcExternalLegend(chart);
        }
    }

    protected void renderToHTML(AbstractBaseChart renderChart, @NotNull RenderContext renderContext, List<String> siblingIds) throws IOException
    {
        renderToHTML(renderContext, renderContext.getOut(), renderChart, getBaseFragmentURL(renderContext), getGuid(), siblingIds);
    }

    /**
     * Some fragment requests are meant for a render that no longer exists.
     * 
     * @param fragmentContext
     *            the context to be inspected.
     * @return true if the request is no longer needed and should not be
     *         processed.
     */
    protected boolean weedOrphanFragmentRequest(FragmentContext fragmentContext)
    {
        // Ignore requests stamped before the latest render of the chart.
        String sstamp = fragmentContext.getParameter("stamp");
        // A request without a stamp is never weeded. Only a stamp strictly older than the chart's
        // renderStamp is dropped; an equal stamp is kept.
        if (sstamp != null)
        {
            long stamp = Long.valueOf(sstamp);
            if (stamp < viewComponent.chart.renderStamp)
            {
                return true;
            }
        }
        return false;
    }
    
    @SuppressWarnings("unused")
    @RenderPart("chartLayout")
    public void renderChartLayout(@NotNull FragmentContext fragmentContext) throws IOException
    {
        if (weedOrphanFragmentRequest(fragmentContext))
        {
            return;
        }

        fragmentContext.setTimestamp(getTimestamp());

        // Lay out the chart if requested
        if (ConversionUtils.convertToBoolean(fragmentContext.getParameter("layout")))
        {
            doRenderTimeLayout(fragmentContext, false);
        }
    }

    @SuppressWarnings("unused")
    @RenderPart("chartImage")
    public void renderChartImage(@NotNull FragmentContext fragmentContext) throws IOException
    {
        if (weedOrphanFragmentRequest(fragmentContext))
        {
            return;
        }

        // A missing forExport parameter counts as false. The single flag drives both the exporting
        // and the exporting-file modes.
        boolean forExport = Boolean.valueOf(fragmentContext.getParameter("forExport"));
        renderImage(fragmentContext, forExport, forExport, ConversionUtils.convertToBoolean(fragmentContext.getParameter("layout")));
    }

    @SuppressWarnings("unused")
    @RenderPart("image")
    public void renderExportImage(@NotNull FragmentContext fragmentContext) throws IOException
    {
        // Any value of _export, even an empty one, turns on export mode.
        boolean forExport = fragmentContext.getParameter("_export") != null;
        renderImage(fragmentContext, forExport, forExport, ConversionUtils.convertToBoolean(fragmentContext.getParameter("layout")));
    }

    /**
     * Render the chart image.
     */
    protected void renderImage(@NotNull FragmentContext fragmentContext, boolean exporting, boolean exportingFile, boolean layout) throws IOException
    {
        // Handle requests for export image.
        if (exportingFile)
        {
            String fileName = ComponentUtils.getFilename(viewComponent);
            // Exported files are sent as a download named after the component, with a .png suffix.
            // Only non-file requests get the fragment timestamp.
            fragmentContext.addHeader("Content-Disposition", "attachment; filename=\"" + fileName + ".png\"");
        }
        else 
        {
            fragmentContext.setTimestamp(getTimestamp());
        }

        if (layout)
        {
            doRenderTimeLayout(fragmentContext, exporting);
        }

        encodeChartFragment(fragmentContext);

        // Render the image
        AbstractBaseChart chart = viewComponent.getChart();
        chart.renderFragment(fragmentContext);
    }

    @SuppressWarnings("unused")
    @RenderPart("chartMap")
    public void renderChartMap(@NotNull FragmentContext fragmentContext) throws IOException
    {
        if (weedOrphanFragmentRequest(fragmentContext))
        {
            return;
        }

        fragmentContext.setTimestamp(getTimestamp());

        if (ConversionUtils.convertToBoolean(fragmentContext.getParameter("layout")))
        {
            doRenderTimeLayout(fragmentContext, false);
        }
        
        encodeChartFragment(fragmentContext);

        // Render the image map
        String map = fragmentContext.getParameter("mapName");
        AbstractBaseChart chart = viewComponent.getChart();
        String mapString = chart.getImageMap(map);
        if (chart.allowZooming())
        {
            // The axis areas are inserted right after the opening map tag, ahead of the chart's
            // own areas. Where areas overlap, the earlier one in the map takes the pointer.
            int tagEndIndex = mapString.indexOf('>');
            StringBuilder newMapSB = new StringBuilder(256);
            newMapSB.append(mapString.substring(0, tagEndIndex + 1));
            JCChartArea chartArea = chart.getChartArea();
            for (JCAxis xax : chartArea.getXAxes())
            {
                renderAxisImageMapAreaTag(fragmentContext, newMapSB, chartArea, xax, getGuid());
            }
            for (JCAxis yax : chartArea.getYAxes())
            {
                renderAxisImageMapAreaTag(fragmentContext, newMapSB, chartArea, yax, getGuid());
            }
            newMapSB.append(mapString.substring(tagEndIndex + 1));
            mapString = newMapSB.toString();
        }

        Writer out = fragmentContext.getOut();
        out.append(mapString);
        if (chart.allowZooming())
        {
            out.append("<script type=\"text/javascript\" defer=\"defer\">\n");
            JCChartArea chartArea = chart.getChartArea();
            Point offset = chartArea.getLocation();
            Dimension caDim = chartArea.getSize();
            Rectangle paRect = chartArea.getPlotRect();
            // The plot rect is relative to the chart area, so the chart-area location is added to
            // get image coordinates. Example: offset (10, 20) and plot rect (30, 5, 200, 100) give
            // (40, 25, 200, 100).
            Rectangle plotAreaRect = new Rectangle(offset.x + paRect.x, offset.y + paRect.y, paRect.width, paRect.height);
            // The arguments are the chart area's x, y, width and height, then the plot area's x,
            // y, width and height, all in image pixels.
            out.append("Component.forElement('").append(getGuid());
            out.append("_componentBody");
            out.append("').setPlotAreaDimension(");
            out.append(String.valueOf(offset.x)).append(",");
            out.append(String.valueOf(offset.y)).append(",");
            out.append(String.valueOf((int)caDim.getWidth())).append(",");
            out.append(String.valueOf((int)caDim.getHeight())).append(",");
            out.append(String.valueOf((int)plotAreaRect.getX())).append(",");
            out.append(String.valueOf((int)plotAreaRect.getY())).append(",");
            out.append(String.valueOf((int)plotAreaRect.getWidth())).append(",");
            out.append(String.valueOf((int)plotAreaRect.getHeight())).append(");\n");
            out.append("</script>");
        }
    }

    /**
     * Coordinates are left, top, right, bottom, each offset by the chart-area position to become
     * image coordinates.
     */
    private static void renderAxisImageMapAreaTag(RenderContext renderContext, Appendable out, JCChartArea ca, JCAxis ax, String guid) throws IOException
    {
        out.append("<area");
        out.append(" id=\"").append(AXIS_AREA_ID_PREFIX).append(guid).append("\"");
        out.append(" shape=\"rect\" coords=\"");
        out.append(String.valueOf(ax.getLeft() + ca.getX())).append(',');
        out.append(String.valueOf(ax.getTop() + ca.getY())).append(',');
        out.append(String.valueOf(ax.getLeft() + ax.getWidth() + ca.getX())).append(',');
        out.append(String.valueOf(ax.getTop() + ax.getHeight() + ca.getY()));
        out.append("\"");
        // IE gets its crosshair through setAxisCursor and unsetAxisCursor handlers. Other agents
        // get it through a style attribute.
        boolean isIE = renderContext.getUserAgent().getType() == UserAgent.Type.ie;
        if (!isIE)
        {
            out.append(" style=\"cursor: crosshair;\"");
        }
        out.append(" onmouseover=\"Component.forElement('").append(guid);
        out.append("_componentBody");
        out.append("').setupAxisTooltip(event)");
        // IE only: set the mouse cursor through script.
        if (isIE)
        {
            out.append("; Component.forElement('").append(guid);
            out.append("_componentBody");
            out.append("').setAxisCursor(event)");
        }
        out.append("\"");
        if (isIE)
        {
            out.append(" onmouseout=\"Component.forElement('").append(guid);
            out.append("_componentBody");
            out.append("').unsetAxisCursor(event)\"");
        }
        out.append(">");
    }

    /**
     * Looks in the chart meta data for the metric with the specified ID.
     * 
     * @param metricIDs
     *            the metric ids to look for. If an ID cannot be found, no
     *            element is added to the list.
     * @return a list or metric objects matching the specified IDs.
     */
    @NotNull
    protected List<DataObject> findMetricsFromIDs(String[] metricIDs)
    {
        // The results follow the order of metricIDs, and repeated IDs give repeated entries. For
        // each ID, the first match across the data views is used. A null or empty array returns an
        // empty list.
        List<DataObject> metrics = new ArrayList<>();

        if (metricIDs != null && metricIDs.length > 0)
        {
            AbstractBaseChart chart = viewComponent.getChart();
            Map<ChartDataView, List<DataIndexMetaData>> dvMap = chart.getMetaData().getSeriesDataIndexMap();
            for (String metricId : metricIDs)
            {
                DataObject metric = null;
                for (List<DataIndexMetaData> diList : dvMap.values())
                {
                    for (DataIndexMetaData di : diList)
                    {
                        if (di != null && di.dataObject != null && di.dataObject.getUniqueId().equals(metricId))
                        {
                            metric = di.dataObject;
                            break;
                        }
                    }
                    if (metric != null)
                    {
                        metrics.add(metric);
                        break;
                    }
                }
            }
        }
        return metrics;
    }

    @SuppressWarnings("unused")
    @RenderPart("chartTooltip")
    public void renderChartTooltip(@NotNull FragmentContext fragmentContext) throws IOException
    {
        AbstractBaseChart chart = viewComponent.getChart();
        // Tooltips are only available once an image has been encoded for the current chart.
        if (viewComponent.chartDrawn)
        {
            fragmentContext.setTimestamp(getTimestamp());
            chart.renderTooltipFragment(fragmentContext);
        }
    }

    @SuppressWarnings("unused")
    @RenderPart("chartAxisTooltip")
    public void renderAxisTooltip(@NotNull FragmentContext fragmentContext) throws IOException
    {
        Writer writer = fragmentContext.getOut();
        I18n i18n = ConfigTypeRegistry.getI18N("component.wcf.chart");
        writer.write(i18n.getString(fragmentContext.getLocale(), "axis.tooltip"));
    }

    @SuppressWarnings({"unused","ConstantConditions"})
    @RenderPart("chartCustomizer")
    public void renderChartCustomizer(@NotNull FragmentContext fragmentContext) throws IOException
    {
        fragmentContext.setTimestamp(getTimestamp());
        
        Locale locale = fragmentContext.getLocale();
        I18n i18n = ConfigTypeRegistry.getI18N("component.wcf.chart");
        Writer out = fragmentContext.getOut();
        AbstractBaseChart chart = viewComponent.getChart();
        
        String themeUrl = fragmentContext.getTheme().getRequestUrl();
        
        // The export wizard entry below is written even when the data sections are hidden.
        if (chart.showCustomizerDataProperties())
        {
            if (chart.isShowChartTypesInCustomizer())
            {
                out.append("<div class=\"componentCustomizer\">");
                String rtChartType = chart.getEffectiveChartType();
                EnumConfigType enumConfigType = chart.getEnumChartType();
                if (enumConfigType != null)
                {
                    out.append("<div class=\"componentCustomizerHeader\">");
                    RenderUtils.renderLabel(out, i18n, locale, CHART_TYPE_SELECT_LABEL, null, new Object[0]);
                    out.append("</div>");
                    out.append("<div class=\"componentCustomizerBody\">");
                    out.append("<ul class=\"menuSection\">");
                    Collection<ConfigDataObject> enumCollection = enumConfigType.getEnumCollection();
                    for (ConfigDataObject cfdo : enumCollection)
                    {
                        String enumValue = cfdo.getString("value");
                        String enumName = cfdo.getString("name");
                        String localizedName = enumConfigType.getEnumValueName(enumName, fragmentContext.getLocale());
                        out.append("<li onclick=\"Component.forElement('");
                        out.append(getGuid());
                        out.append("_componentBody");
                        out.append("').customizerSubmit(event,true,'");
                        out.append(PARAM_CHART_TYPE_SELECT).append("=").append(enumValue);
                        out.append("')\">");

                        // The checkmark marks the chart type that is currently in effect.
                        renderCustomizerCheckmark(fragmentContext, out, themeUrl, rtChartType.equals(enumValue));

                        // The enum value is used both as the submitted parameter and in the icon
                        // file name, as value + "16" + the agent's image extension.
                        String imageUrl = fragmentContext.getTheme().getRequestUrl("wcf.chart")+"/images/"+enumValue+"16"+fragmentContext.getUserAgent().getImageExt();
                        RenderUtils.renderImage(out, fragmentContext.getContextPath(), null, fragmentContext.getLocale(), imageUrl, null, "chartType"+enumValue, "16", "16", customizerChartTypeImage_attr);
                        out.append(localizedName);
                        out.append("</li>");
                    }
                    out.append("</ul>");
                    out.append("</div>");
                }
                out.append("</div>");
            }
            
            renderCustomizerBoundsSection(fragmentContext, out, i18n, locale, themeUrl, chart);
            
            renderCustomizerMetricSections(fragmentContext, out, i18n, locale, themeUrl, chart);
        }
        
        ComponentUtils.renderCustomizerExportToWizard(fragmentContext, path);    
    }

    protected void renderCustomizerBoundsSection(ComponentContext context, Writer out, I18n i18n, Locale locale, String themeUrl, AbstractBaseChart chart) throws IOException
    {
        out.append("<div class=\"componentCustomizer\">");
        out.append("<div class=\"componentCustomizerHeader\">");
        RenderUtils.renderLabel(out, i18n, locale, CUSTOMIZER_OPTIONS_LABEL, null, new Object[0]);
        out.append("</div>");
        out.append("<div class=\"componentCustomizerBody\" style=\"overflow-y : auto;\">");
        out.append("<ul class=\"menuSection\">");
        out.append("<li onclick=\"Component.forElement('");
        out.append(getGuid());
        out.append("_componentBody");
        out.append("').customizerSubmit(event,false,'");
        out.append(PARAM_HONOR_BOUNDS).append("=").append(Boolean.toString(true));
        out.append("')\">");
        renderCustomizerCheckmark(context, out, themeUrl, chart.getHonorBounds());
        out.write(i18n.getHtmlString(locale, CUSTOMIZER_HONOR_BOUNDS_ON_LABEL));
        out.append("</li>");
        out.append("</ul>");
        out.append("</div>");
        out.append("</div>");
    }
    
    protected void renderCustomizerMetricSections(ComponentContext context, Writer out, I18n i18n, Locale locale, String themeUrl, AbstractBaseChart chart) throws IOException
    {
        // Empty by default; subclasses may override
    }

    protected static void renderCustomizerCheckmark(ComponentContext componentContext, Writer out, String themeUrl, boolean selected) throws IOException
    {
        String checkmarkUrl = themeUrl + "/images/menu/checkmark" + componentContext.getUserAgent().getImageExt();
        // A hidden checkmark still takes up its space, so labels line up whether or not they are
        // selected.
        String[][] checkmarkAttrs = selected ? customizerCheckmarkImageVisible_attr : customizerCheckmarkImageHidden_attr;
        RenderUtils.renderImage(out, componentContext.getContextPath(), null, componentContext.getLocale(), checkmarkUrl, null, null, "10", "10", checkmarkAttrs);
    }

    protected void doRenderTimeLayout(@NotNull FragmentContext fragmentContext, boolean exporting) throws IOException
    {
        CoopLayoutManager clm = viewComponent.coopLayoutManager;
        // Outside a co-op, or when exporting, the chart lays itself out, once per stamp. Inside a
        // co-op, the layout manager decides, and the client gets an XML answer instead.
        if (exporting || !isCoop())
        {
            String stamp = fragmentContext.getParameter("stamp");

            // Only lay out the chart if we aren't in a co-op or it's export time, and
            // the stamp has changed
            if (stamp==null || !stamp.equals(viewComponent.lastLayoutStamp))
            {
                viewComponent.lastLayoutStamp = stamp;
                populateChartFragment(fragmentContext);
                AbstractBaseChart chart = viewComponent.getChart();
                chart.doLayout();
            }
        }
        else
        {
            // isCoop() already requires a non-null coopLayoutManager, so this holds on this
            // branch.
            assert clm != null;

            // Pre-render ourself so we can gather metrics
            try
            {
                // Population errors are logged and not thrown, so the layout manager still runs
                // and the client always receives a layed-out answer.
                populateChartFragment(fragmentContext);
            }
            catch (Exception e)
            {
                LOG.error("Error during chart population and layout", e);
            }

            boolean layedOut = clm.layoutCoopComponent(viewComponent);

            // Write the result, which indicates if we were laid out
            fragmentContext.setContentType("text/xml; charset=UTF-8");
            Writer out = fragmentContext.getOut();
            out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                    .append("<layed-out>").append(Boolean.toString(layedOut)).append("</layed-out>");
        }
    }

    protected void populateChartFragment(@NotNull FragmentContext fragmentContext) throws IOException
    {
        // chartLayout, chartImage and chartMap can each trigger population for the same stamp.
        // Comparing with lastStamp makes population run once per stamp, and a null stamp always
        // repopulates.
        String stamp = fragmentContext.getParameter("stamp");

        // Only populate if we have a new stamp.
        if (stamp==null || !stamp.equals(viewComponent.lastStamp))
        {
            // The inputs digest is recorded here, so isChanged compares later renders against the
            // inputs of the last populated chart.
            updateInputsHash();
            
            // Get the chart instance
            AbstractBaseChart chart = viewComponent.getChart();
            
            chart.updateAutoSelection();

            // Set the stamp
            viewComponent.lastStamp = stamp;

            // Pull out the dimensions
            boolean forceBackground = Boolean.parseBoolean(fragmentContext.getParameter("forceBackground"));
            // lastStamp is already recorded above. A zero-width or zero-height request is
            // therefore not retried for the same stamp, even though nothing below ran.
            Dimension size = ComponentUtils.parseSizeParameters(fragmentContext, viewComponent);
            chart.setSize(size);
            chart.setPreferredSize(size);

            // If the chart is zero dim, don't do anything.
            if ((chart.getSize().getWidth() > 0) && (chart.getSize().getHeight() > 0))
            {
                // Set up the background color
                if (forceBackground)
                {
                    chart.setBackground(viewComponent.getEffectiveBackgroundColor(fragmentContext, Color.black));
                }

                // Clear the previous chart
                viewComponent.clearChart(chart);

                // Set up initial defaults
                viewComponent.initDefaults(chart, fragmentContext);

                // Set the time range, using the zoomed time range if there is one.
                chart.setTimeRange(fragmentContext,
                        viewComponent.timeRangeDimensionsStack.isEmpty() ? null : viewComponent.timeRangeDimensionsStack.nonNullPeek());

                // set up defaults and configs
                viewComponent.applyConfiguration(chart, fragmentContext);
                
                // After the rest of configuration is done, set the axes sizes specific 
                // to this component's needs.
                viewComponent.setAxesDimensions(chart);

                // Set the opaque property for export generated charts.
                if (forceBackground)
                {
                    chart.setOpaque(true);
                }

                // Read-only contexts get no image-map handlers. setUpImageMaps reads the data
                // views, envelopes, markers, thresholds and labels that are on the chart at this
                // point, so it stays after configuration.
                if (!fragmentContext.isReadOnly())
                {
                    setUpImageMaps(fragmentContext, chart, getBaseFragmentURL(fragmentContext), getGuid());
                }

                chart.preLayout(fragmentContext);
            }
        }
    }

    /**
     * Encode the chart image.
     */
    protected void encodeChartFragment(@NotNull FragmentContext fragmentContext) throws IOException
    {
        // lastEncodeStamp is separate from lastStamp and lastLayoutStamp, so image and map
        // requests that share a stamp encode the chart only once.
        String stamp = fragmentContext.getParameter("stamp");
        // Only encode if we have a new stamp
        if (stamp == null || !stamp.equals(viewComponent.lastEncodeStamp))
        {
            viewComponent.lastEncodeStamp = stamp;

            ByteArrayOutputStream chartOut = new ByteArrayOutputStream();
            AbstractBaseChart chart = viewComponent.getChart();
            chart.encodeChart(fragmentContext, chartOut);
            // chartDrawn is what renderChartTooltip checks. No tooltip is rendered until an encode
            // has run.
            viewComponent.chartDrawn = true;
            chart.writeChartBytes(null, null, chartOut, "image/png");
        }
    }

    @Override
    protected boolean isChanged(@NotNull RenderContext renderContext) throws IOException
    {
        AbstractBaseChart chart = viewComponent.getChart();
        // If charts are in a co-op, they are always changed, so the time
        // range can be changed for all at once.
        if (isCoop())
        {
            // The order of the checks matters. Co-op charts always count as changed, and a changed
            // input digest wins even over a zoomed chart.
            return true;
        }
        
        // First check the input parameters.
        if (isInputsHashChanged())
        {
            return true;
        }

        // If the chart is zoomed, don't pull new data.
        if (chart.isZoomed())
        {
            // A zoomed chart keeps its data even while the current time range moves on.
            // Autoselection and time-range changes are not checked for it.
            return false;
        }

        // Check for change in autoselection
        if (chart.isAutoSelectionChanged())
        {
            return true;
        }

        SpecificTimeRange lastSTR = chart.getSpecificTimeRange();
        boolean usesEarliest = chart.determineTimeRangeUsesEarliest(renderContext);
        TimeRange newTR = chart.determineTimeRange(renderContext, null);
        SpecificTimeRange newSTR = chart.determineSpecificTimeRange(renderContext, newTR, usesEarliest);
        if (!lastSTR.equals(newSTR))
        {
            return true;
        }
        // also check the frozen time range
        lastSTR = chart.getFrozenSpecificTimeRange();
        // The specific time ranges can be equal while their frozen forms differ, so both are
        // compared.
        newSTR = TimeRangeUtils.freeze(newSTR, renderContext);
        return !lastSTR.equals(newSTR);
    }

    /**
     * Sets up all appropriate actions so chart, legend, and tooltips can
     * interact in an intelligent way. This includes standard selections, drill
     * down, chart-label selections, and dwell.
     * 
     * @param renderContext
     *            The rendering context
     * @param chart
     *            The chart to render
     * @param imageURL
     *            The URL to fetch the image from
     * @param id
     *            The id to append to the tag ids
     * @throws IOException
     *             when an error occurs writing out values
     */
    public void setUpImageMaps(@NotNull RenderContext renderContext, AbstractBaseChart chart, String imageURL, String id) throws IOException
    {
        // The flags in the action catalogue decide every handler added below, and autoSelect is
        // derived from them.
        AbstractBaseChart.ActionCatalogue actions = chart.determineActions(viewComponent);

        // Don't allow autoselection if there is a metric or legend
        // selection action present.
        boolean autoSelect = (chart.isSelection() && (!actions.hasMetricSelectionAction && !actions.hasLegendSelectionAction));

        // Calculate each of the common tag ids
        String chartPAId = PLOT_AREA_ID_PREFIX + id;
        String chartLegendId = LEGEND_ID_PREFIX + id;
        String chartCLId = CHART_LABEL_ID_PREFIX + id;
        String tooltipEvent = new StringBuilder().append(" onmouseover=\"Component.forElement('").append(id).append("_componentBody").append("').setupTooltip(event)\"").toString();
        
        String viewDwellScript = null;

        // The selection action script.
        StringBuilder viewSelectionScriptBuffer = new StringBuilder(256);
        // Set up view action scripts if present. These are used for the legend, chart labels, etc.
        if (actions.hasViewDwellAction || actions.hasViewSelectionAction)
        {
            // Rendering as View. Implement event handlers 
            // on chart area.
            ImageMapInfo chartImInfo = new ImageMapInfo();
            chart.setImageMapInfo(chartImInfo);
            String chartExtra = chartImInfo.getExtra();
            if (chartExtra == null)
            {
                chartExtra = "";
                chartImInfo.setExtra(chartExtra);
            }
            if (actions.hasViewDwellAction)
            {
                ActionScriptHandler handler = getActionScriptHandler(ActionScriptHandler.Type.dwell, "viewDwell");
                StringBuilder viewDwellScriptBuffer = new StringBuilder(256);
                viewDwellScriptBuffer.append(" onmouseover=\"");
                handler.render(viewDwellScriptBuffer);
                viewDwellScriptBuffer.append("\"");
                viewDwellScript = viewDwellScriptBuffer.toString();
                chartImInfo.setExtra(chartImInfo.getExtra() + viewDwellScript);
            }

            if (actions.hasViewSelectionAction)
            {
                ActionScriptHandler handler = getActionScriptHandler(ActionScriptHandler.Type.normal, "viewSelection");
                handler.render(viewSelectionScriptBuffer);
                chartImInfo.setExtra(chartImInfo.getExtra() + " onclick=\"" + viewSelectionScriptBuffer + "\" ");
                chartImInfo.setExtra(chartImInfo.getExtra() + " style=\"cursor: pointer;\" ");
                setImageMapAreaUrl(renderContext, chartImInfo);
            }
        }

        // The legend selection script, shared by the legend entries.
        StringBuilder legendSelectionScriptBuffer = new StringBuilder(256);
        ActionScriptHandler legendHandler = getActionScriptHandler(ActionScriptHandler.Type.normal, "legendSelection");
        legendHandler.setParameter("x", "Util.getImgX(event)", true);
        legendHandler.setParameter("y", "Util.getImgY(event)", true);
        legendHandler.render(legendSelectionScriptBuffer);

        boolean hasData = false;
        for (int i = 0; i < chart.getNumData(); i++)
        {
            // Set up the legends for the dataViews, each series, and the multipiecolumn
            // chart
            ChartDataView cdv = chart.getDataView(i);
            // Only the first data view can be handled as a pie. Its format supplies
            // an extra legend entry for the "other" slice.
            boolean isPieChart = (i == 0 && cdv.getChartType() == ChartDataView.PIE);
            JCPieChartFormat format = null;
            if (isPieChart)
            {
                format = (JCPieChartFormat)(Object)(cdv.getChartFormat(ChartDataView.PIE));
            }
            // With a view dwell action, the data-view legend areas, envelopes, markers and
            // thresholds get no id or tooltip. The chart-area info set above carries the dwell
            // instead.
            if (!actions.hasViewDwellAction)
            {
                ImageMapInfo viewInfo = cdv.getImageMapInfo();
                if (viewInfo == null)
                {
                    viewInfo = new ImageMapInfo();
                    cdv.setImageMapInfo(viewInfo);
                }

                String viewExtra = viewInfo.getExtra();
                if (viewExtra == null)
                {
                    viewExtra = "";
                }
                viewInfo.setExtra(viewExtra + " id=\"" + chartLegendId + "\"" + tooltipEvent);

                // On a high-low chart, clicking the data-view legend entry fires legend selection
                // rather than view selection.
                if (chart instanceof HighLowChart && (actions.hasLegendSelectionAction || chart.isUsingAutoDrilldown()))
                {
                    // The high-low chart legend triggers the legend selection event i.e. drilldown.
                    viewInfo.setExtra(viewInfo.getExtra() + " style=\"cursor: pointer;\"");
                    setImageMapAreaUrl(renderContext, viewInfo);
                    viewInfo.setExtra(viewInfo.getExtra() + " onclick=\"" + legendSelectionScriptBuffer + "\" ");
                }
                else if (actions.hasViewSelectionAction)
                {
                    viewInfo.setExtra(viewInfo.getExtra() + " onclick=\"" + viewSelectionScriptBuffer + "\" ");
                    viewInfo.setExtra(viewInfo.getExtra() + " style=\"cursor: pointer;\" ");
                    setImageMapAreaUrl(renderContext, viewInfo);
                }
            }

            // A pie gets one extra iteration. Example: 3 series give j = 0..2 for the series and j
            // = 3 for the other-slice legend entry.
            int nSeries = cdv.getNumSeries() + (isPieChart ? 1 : 0);
            for (int j = 0; j < nSeries; j++)
            {
                hasData = true;

                ImageMapInfo imInfo = null;
                if (isPieChart && j == nSeries - 1)
                {
                    imInfo = format.getOtherLegendImageMapInfo();

                    if (imInfo == null)
                    {
                        imInfo = new ImageMapInfo();
                        format.setOtherLegendImageMapInfo(imInfo);
                    }
                }
                else
                {
                    ChartDataViewSeries series = cdv.getSeries(j);
                    imInfo = series.getLegendImageMapInfo();

                    if (imInfo == null)
                    {
                        imInfo = new ImageMapInfo();
                        series.setLegendImageMapInfo(imInfo);
                    }
                }

                setupLegendSeriesImageMap(chart, imInfo, renderContext, actions, chartLegendId, viewDwellScript, viewSelectionScriptBuffer, legendSelectionScriptBuffer, tooltipEvent, autoSelect);
            }

            // Only set up these image maps if there is no view dwell action.
            if (!actions.hasViewDwellAction)
            {
                // Set up the legends for the envelopes
                List<JCEnvelope> envList = cdv.getEnvelopes();
                for (JCEnvelope env : envList)
                {
                    ImageMapInfo envIMInfo = env.getLegendImageMapInfo();
                    if (envIMInfo == null)
                    {
                        envIMInfo = new ImageMapInfo();
                        env.setLegendImageMapInfo(envIMInfo);
                    }
                    populateLegendImageMapInfo(renderContext, envIMInfo, chartLegendId, actions, tooltipEvent, viewSelectionScriptBuffer.toString());
                }

                // Set up the legends for the markers
                List<JCMarker> markerList = cdv.getMarkers();
                for (JCMarker marker : markerList)
                {
                    ImageMapInfo markerIMInfo = marker.getLegendImageMapInfo();
                    if (markerIMInfo == null)
                    {
                        markerIMInfo = new ImageMapInfo();
                        marker.setLegendImageMapInfo(markerIMInfo);
                    }
                    populateLegendImageMapInfo(renderContext, markerIMInfo, chartLegendId, actions, tooltipEvent, viewSelectionScriptBuffer.toString());
                }

                // Set up the legends for the thresholds in this data view
                List<JCThreshold> thrList = cdv.getThresholds();
                List<JCThreshold> validThresholdList = chart.getThresholds();
                // Only thresholds that are also in the chart's own threshold list get legend
                // areas. Thresholds on the data view that are not in that list are skipped.
                for (JCThreshold thr : thrList)
                {
                    // Does threshold exist in current chart thresholds i.e. not a drilldown threshold?
                    if (validThresholdList != null && validThresholdList.contains(thr))
                    {
                        ImageMapInfo thrIMInfo = thr.getLegendImageMapInfo();
                        if (thrIMInfo == null)
                        {
                            thrIMInfo = new ImageMapInfo();
                            thr.setLegendImageMapInfo(thrIMInfo);
                        }
                        populateLegendImageMapInfo(renderContext, thrIMInfo, chartLegendId, actions, tooltipEvent, viewSelectionScriptBuffer.toString());
                    }
                }
            }
        }

        // If clicking on the plot area is going to trigger an action, set up
        // tag. Create the image map entry
        if (hasData && chart.usedAsView)
        {
            ImageMapInfo paInfo = new ImageMapInfo();
            // Hover behavior on the plot area follows this precedence: chart dwell, then view
            // dwell, then the plain tooltip.
            if (actions.hasChartDwellAction)
            {
                // Have dwell action implemented on chart i.e. override view set up
                StringBuilder handlerString = new StringBuilder(256);
                handlerString.append(" id=\"").append(chartPAId).append("\"");
                appendDwellScript(handlerString, "dwell");
                paInfo.setExtra(handlerString.toString());
            }
            else if (actions.hasViewDwellAction)
            {
                // View but no chart dwell action, use this view's dwell
                paInfo.setExtra(viewDwellScript);
            }
            else
            {
                // Rendering as View but neither dwell action is implemented.
                // Show the tooltip.
                paInfo.setExtra(" id=\"" + chartPAId + "\"" + tooltipEvent);
            }
            // View selection is layered on the plot area only when there is no chart selection
            // action. When both apply, the chart selection handler below is the only click
            // handler.
            if (actions.hasViewSelectionAction && !actions.hasChartSelectionAction)
            {
                // Rendering as View but no chart selection action, layer this view's selection over any drilldowns
                paInfo.setExtra(paInfo.getExtra() + " onclick=\"" + viewSelectionScriptBuffer + "\" ");
                paInfo.setExtra(paInfo.getExtra() + " style=\"cursor: pointer;\" ");
            }

            if (actions.hasViewSelectionAction || (actions.hasChartSelectionAction))
            {
                setImageMapAreaUrl(renderContext, paInfo);
            }

            // Auto drilldown and autoselection add the selection click only when no view selection
            // action is present.
            if (actions.hasChartSelectionAction || (!actions.hasViewSelectionAction && (chart.isUsingAutoDrilldown() || autoSelect)))
            {
                paInfo.setExtra(paInfo.getExtra() + " style=\"cursor: pointer;\"");
                StringBuilder scriptBuffer = new StringBuilder(256);
                ActionScriptHandler handler = getActionScriptHandler(ActionScriptHandler.Type.normal, "selection");
                handler.setParameter("x", "Util.getImgX(event)", true);
                handler.setParameter("y", "Util.getImgY(event)", true);
                handler.render(scriptBuffer);
                paInfo.setExtra(paInfo.getExtra() + " onclick=\"" + scriptBuffer + "\"");
            }

            chart.getChartArea().getPlotArea().setImageMapInfo(paInfo);
        }

        // Create image maps for the chart labels if we are rendering as a view
        if (chart.usedAsView)
        {
            // Set up the annotations/chart labels
            JCChartLabelManager thisChartLabelManager = chart.getChartLabelManager();
            List<?> chartLabels = thisChartLabelManager.getChartLabels();
            for (int i = 0; (chartLabels != null && i < chartLabels.size()); i++)
            {
                JCChartLabel cl = (JCChartLabel)(chartLabels.get(i));
                // Only timeline annotation labels get image maps. Other chart labels are left
                // untouched.
                if (cl instanceof TimelineAnnotationChartLabel)
                {
                    ImageMapInfo clImInfo = cl.getImageMapInfo();
                    if (clImInfo == null)
                    {
                        clImInfo = new ImageMapInfo();
                        cl.setImageMapInfo(clImInfo);
                    }

                    if (actions.hasAnnotationDwellAction)
                    {
                        // Annotation dwell
                        StringBuilder handlerString = new StringBuilder(256);
                        ActionScriptHandler scriptHandler = getActionScriptHandler(ActionScriptHandler.Type.dwell, "annotationDwell");
                        scriptHandler.render(handlerString);
                        clImInfo.setExtra(" id=\"" + chartCLId + "\"" + " onmouseover=\"" + handlerString + "\"");
                    }
                    else
                    {
                        // Only show the tooltip on the chart label
                        clImInfo.setExtra(" id=\"" + chartCLId + "\"" + tooltipEvent);
                    }

                    if (hasData && actions.hasViewSelectionAction && !actions.hasChartSelectionAction && !actions.hasAnnotationSelectionAction)
                    {
                        clImInfo.setExtra(clImInfo.getExtra() + " onclick=\"" + viewSelectionScriptBuffer + "\" ");
                        clImInfo.setExtra(clImInfo.getExtra() + " style=\"cursor: pointer;\" ");
                    }

                    if (actions.hasChartSelectionAction || actions.hasAnnotationSelectionAction)
                    {
                        clImInfo.setExtra(clImInfo.getExtra() + " style=\"cursor: pointer;\"");
                        setImageMapAreaUrl(renderContext, clImInfo);
                        StringBuilder scriptBuffer = new StringBuilder(256);
                        ActionScriptHandler handler = getActionScriptHandler(ActionScriptHandler.Type.normal);
                        // annotationSelection wins over selection when both actions are present.
                        if (actions.hasAnnotationSelectionAction)
                        {
                            handler.setParameter("_action", "annotationSelection");
                        }
                        else if (actions.hasChartSelectionAction || (!actions.hasViewSelectionAction && (chart.isUsingAutoDrilldown() || autoSelect)))
                        {
                            handler.setParameter("_action", "selection");
                        }
                        handler.setParameter("x", "Util.getImgX(event)", true);
                        handler.setParameter("y", "Util.getImgY(event)", true);
                        handler.render(scriptBuffer);
                        clImInfo.setExtra(clImInfo.getExtra() + " onclick=\"" + scriptBuffer + "\"");
                    }
                }
            }
        }
    }

    /**
     * Sets up the legend image map area
     */
    protected void setupLegendSeriesImageMap(AbstractBaseChart chart, ImageMapInfo imInfo, RenderContext renderContext, AbstractBaseChart.ActionCatalogue actions, String chartLegendId, String viewDwellScript, StringBuilder viewSelectionScriptBuffer, StringBuilder legendSelectionScriptBuffer, String tooltipEvent, boolean autoSelect) throws IOException
    {
        // Create a buffer to set up the image map value for the legend
        String currentExtra = imInfo.getExtra();
        if (currentExtra == null)
        {
            currentExtra = "";
        }

        // Legend hover follows the same precedence as the plot area: legend dwell, then view
        // dwell, then the tooltip.
        if (actions.hasLegendDwellAction)
        {
            // If legend dwell action present, it overrides view/no properties
            StringBuilder handlerString = new StringBuilder(256);
            getActionScriptHandler(ActionScriptHandler.Type.dwell, "legendDwell").render(handlerString);
            imInfo.setExtra(currentExtra + " id=\"" + chartLegendId + "\"" + " onmouseover=\"" + handlerString + "\"");
        } 
        else if (actions.hasViewDwellAction)
        {
            // No legend dwell action, layer view's dwell over no properties
            imInfo.setExtra(currentExtra + viewDwellScript);
        }
        else
        {
            // If no dwell action for legend, show the tooltip
            // when hovering over the legend.
            imInfo.setExtra(currentExtra + " id=\"" + chartLegendId + "\"" + tooltipEvent);
        }

        // View selection and legend selection never both attach a click here: any legend
        // selection, auto drilldown or autoSelect excludes the view handler.
        if (actions.hasViewSelectionAction && !actions.hasLegendSelectionAction && !chart.isUsingAutoDrilldown() && !autoSelect)
        {
            imInfo.setExtra(imInfo.getExtra() + " onclick=\"" + viewSelectionScriptBuffer + "\" ");
            imInfo.setExtra(imInfo.getExtra() + " style=\"cursor: pointer;\" ");

            setImageMapAreaUrl(renderContext, imInfo);
        }
        if (actions.hasLegendSelectionAction || chart.isUsingAutoDrilldown() || autoSelect)
        {
            imInfo.setExtra(imInfo.getExtra() + " style=\"cursor: pointer;\"");
            setImageMapAreaUrl(renderContext, imInfo);
            imInfo.setExtra(imInfo.getExtra() + " onclick=\"" + legendSelectionScriptBuffer + "\" ");
        }
    }

    /**
     * Sets up the legend image map area
     */
    protected void populateLegendImageMapInfo(RenderContext renderContext, ImageMapInfo imInfo, String chartLegendId, AbstractBaseChart.ActionCatalogue actions, String tooltipEvent, String viewSelectionScript) throws IOException
    {
        // Create a buffer to set up the image map value for the legend
        String currentExtra = imInfo.getExtra();
        if (currentExtra == null)
        {
            currentExtra = "";
        }

        // Envelopes, markers and thresholds show the tooltip.
        imInfo.setExtra(currentExtra + " id=\"" + chartLegendId + "\"" + tooltipEvent);

        // If we are rendering as a view, only implement selection actions if legend selection is not implemented
        if (actions.hasViewSelectionAction && !actions.hasLegendSelectionAction)
        {
            imInfo.setExtra(imInfo.getExtra() + " onclick=\"" + viewSelectionScript + "\" ");
            imInfo.setExtra(imInfo.getExtra() + " style=\"cursor: pointer;\" ");
            setImageMapAreaUrl(renderContext, imInfo);
        }

        // Envelopes, markers and thresholds become selectable through the legend only when the
        // catalogue also allows legend marker selection.
        if (actions.hasLegendSelectionAction && actions.allowLegendMarkerSelection)
        {
            // Allow marker selection
            imInfo.setExtra(imInfo.getExtra() + " style=\"cursor: pointer;\"");
            setImageMapAreaUrl(renderContext, imInfo);
            // Create the selectionBuffer
            StringBuilder scriptBuffer = new StringBuilder(256);
            ActionScriptHandler handler = getActionScriptHandler(ActionScriptHandler.Type.normal, "legendSelection");
            handler.setParameter("x", "Util.getImgX(event)", true);
            handler.setParameter("y", "Util.getImgY(event)", true);
            handler.render(scriptBuffer);
            imInfo.setExtra(imInfo.getExtra() + " onclick=\"" + scriptBuffer + "\" ");
        }
    }

    /**
     * Sets an image map area URL that goes nowhere; IE gets "#".
     */
    private static void setImageMapAreaUrl(RenderContext renderContext, ImageMapInfo imInfo)
    {
        // The area needs a URL that does not leave the page. The onclick text in the extra
        // attributes does the actual work.
        if (renderContext.getUserAgent().getType() == UserAgent.Type.ie)
        {
            imInfo.setUrl("#");
        }
        else
        {
            imInfo.setUrl("javascript:void(0)");
        }
    }

    /**
     * Render the chart and related HTML
     */
    public void renderToHTML(@NotNull RenderContext renderContext, @NotNull Appendable out, AbstractBaseChart chart, String imageURL, String renderId, List<String> siblingIds) throws IOException
    {
        // The client receives the zoom stack size and the zoom count, which is nonNullPosition() +
        // 1. prevZoom reports the same count.
        chart.renderHTML(renderContext, out, imageURL, getPath(), renderId, siblingIds, viewComponent.timeRangeDimensionsStack.size(), viewComponent.timeRangeDimensionsStack.nonNullPosition() + 1);
    }

    @SuppressWarnings("unused")
    @ProcessAction("zoom")
    public String zoomAction(@NotNull ActionContext actionContext) throws IOException
    {
        AbstractBaseChart chart = viewComponent.getChart();
        
        String zoomedTopParam = actionContext.getParameter("zoomedTop");
        String zoomedLeftParam = actionContext.getParameter("zoomedLeft");
        String zoomedWidthParam = actionContext.getParameter("zoomedWidth");
        String zoomedHeightParam = actionContext.getParameter("zoomedHeight");
        boolean zoomOnlyXAxis = false;
        boolean zoomOnlyYAxis = false;
        
        // Calculate where on the axes the box lies.
        Integer zoomedTop = null;
        // A missing zoomedTop means only the X axis zooms, and a missing zoomedLeft means only the
        // Y axis zooms. The width or height for each zoomed side must be present, as the asserts
        // in zoomXAxes and zoomYAxes expect.
        if (zoomedTopParam != null)
        {
            zoomedTop = Integer.valueOf(zoomedTopParam);
        } 
        else 
        {
            zoomOnlyXAxis = true;
        }
        
        Integer zoomedLeft = null;
        if (zoomedLeftParam != null)
        {
            zoomedLeft = Integer.valueOf(zoomedLeftParam);
        } else
        {
            zoomOnlyYAxis = true;
        }
        
        Integer zoomedHeight = null;
        if (zoomedHeightParam != null)
        {
            zoomedHeight = Integer.valueOf(zoomedHeightParam);
        }
        
        Integer zoomedWidth = null;
        if (zoomedWidthParam != null)
        {
            zoomedWidth = Integer.valueOf(zoomedWidthParam);
        }

        // We need to know where the axes are with respect to the image.
        Rectangle drawingArea = chart.getChartArea().getDrawingArea();
        Point location = chart.getChartArea().getLocation();

        // Request coordinates are relative to the image. Subtracting the chart-area location plus
        // the drawing-area offset gives the values passed to toData. Example: left 150 with
        // location.x 10 and drawingArea.x 40 becomes 100. The steps below must run X, then Y, then
        // determineSuccess, which inspects the entries just pushed.
        if (zoomedLeft!=null)
        {
            zoomedLeft = zoomedLeft-(drawingArea.x+location.x);
        }
        if (zoomedTop!=null)
        {
            zoomedTop = zoomedTop-(drawingArea.y+location.y);
        }    
        
        // Handle the x axis first
        zoomXAxes(zoomOnlyYAxis, chart, zoomedLeft, zoomedWidth);
        
        // Second, handle the Y axis
        zoomYAxes(actionContext, zoomOnlyXAxis, chart, zoomedTop, zoomedHeight);
        
        // Tell the user we were successful except for when the zoom range is
        // outside the precision of the axis data.
        determineSuccess(actionContext, chart, zoomOnlyXAxis, zoomOnlyYAxis);
        
        return null;
    }
    
    private void determineSuccess(@NotNull ActionContext actionContext, @NotNull AbstractBaseChart chart, boolean zoomOnlyXAxis, boolean zoomOnlyYAxis)
    {
        // 1. Check whether the zoom was too precise for any Y axes.
        // A fully successful Y is allowed, a partially successful Y gives a warning.
        boolean successY = true; 
        boolean partialSuccessY = false;
        // Each Y stack's top is the entry pushed by zoomYAxes in this request. Null means that
        // axis did not zoom, either because the span was too precise or because this was an X-only
        // zoom.
        for (NullFriendlyStack<Pair<Pair<Double,Double>,DataObject>> stack : viewComponent.yAxesDimensionStacks)
        {
            if (stack.peek() != null)
            {
                partialSuccessY = true;
            }
            else
            {
                successY = false;
            }
        }
        
        // 2. Check whether the zoom was too precise for any time axes.
        // A fully successful X is allowed, a partially successful X gives a warning.
        boolean successX = true;
        boolean partialSuccessX = false;
        // A null top means this was a Y-only zoom, so X counts as neither success nor partial
        // success. An empty list, when there are no X axes, leaves successX true and
        // partialSuccessX false.
        if (viewComponent.timeAxisDimensionsStack.peek() != null)
        {
            for (Pair<Date,Date> timeAxisPair : viewComponent.timeAxisDimensionsStack.peek())
            {
                if (timeAxisPair != null)
                {
                    partialSuccessX = true;
                }
                else
                {
                    successX = false;
                }
            }
        }
        else
        {
            successX = false;
            partialSuccessX = false;
        }

        // If no axis zoomed, the level that was just pushed is removed from every stack. The
        // history then matches its state before the request, and the next prevZoom undoes a real
        // zoom.
        if (!partialSuccessX && !partialSuccessY)
        {
            // Nothing succeeded, so remove the failed entries from the stacks
            // so a pop back works as expected.
            viewComponent.timeAxisDimensionsStack.pop();
            viewComponent.timeRangeDimensionsStack.pop();

            for (NullFriendlyStack<Pair<Pair<Double,Double>,DataObject>> stack : viewComponent.yAxesDimensionStacks)
            {
                stack.pop();
            }
        }
        else if (!chart.isZoomed())
        {
            // Mark as zoomed and mark as exempt from coop
            chart.setZoomed(true);

            // The chart is marked zoomed before the layout manager is asked again, so it sees the
            // new state when deciding the exemption.
            CoopLayoutManager clm = viewComponent.coopLayoutManager;
            if (clm!=null)
            {
                clm.checkComponentExempt(viewComponent);
            }
        }
        
        // Tell the user that the zoom, or any portion of a zoom request, did not succeed.
        I18n i18n = ConfigTypeRegistry.getI18N("component.wcf.chart");
        String message = null;
        String messageTitle = null;
        // The zoomOnly flags keep an axis that was not meant to zoom from raising a warning. For
        // example, an X-only zoom leaves every Y entry null, so successY is false, but this branch
        // is skipped because zoomOnlyXAxis is set.
        if (!successY && (zoomOnlyYAxis || (!zoomOnlyXAxis && successX)))
        {
            if (partialSuccessY)
                message = i18n.getString(actionContext.getLocale(), "zoom.warning.partial.yprecision");
            else
                message = i18n.getString(actionContext.getLocale(), "zoom.warning.yprecision");
        }
        else if (!successX && (zoomOnlyXAxis || (!zoomOnlyYAxis && successY)))
        {
            if (partialSuccessX)
                message = i18n.getString(actionContext.getLocale(), "zoom.warning.partial.timeprecision");
            else
                message = i18n.getString(actionContext.getLocale(), "zoom.warning.timeprecision");
        }
        else if (!zoomOnlyXAxis && !zoomOnlyYAxis && !successX && !successY)
        {
            if (!partialSuccessX && !partialSuccessY)
                message = i18n.getString(actionContext.getLocale(), "zoom.warning.bothprecision");
            else
                message = i18n.getString(actionContext.getLocale(), "zoom.warning.partial.bothprecision");
        }

        // Set the messageTitle, if relevant.
        if (message != null)
        {
            messageTitle = i18n.getString(actionContext.getLocale(), "zoom.warning");
        }

        StringBuilder json = new StringBuilder(256);
        // success is sent as the string "true" or "false". It is true when at least one axis on
        // either side zoomed, even if a warning follows.
        json.append("{\"success\":\"").append(String.valueOf(partialSuccessX || partialSuccessY)).append("\"");
        if (message != null)
        {
            // escapeJava escapes quotes, backslashes and control characters, so a localized
            // message cannot break the JSON held in the X-JSON header.
            json.append(", \"message\":\"").append(StringEscapeUtils.escapeJava(message)).append("\"");
            json.append(", \"title\":\"").append(StringEscapeUtils.escapeJava(messageTitle)).append("\"");
        }
        json.append("}");
        actionContext.addHeader("X-JSON", json.toString());
    }

    private void zoomXAxes(boolean zoomOnlyYAxis, AbstractBaseChart chart, Integer zoomedLeft, Integer zoomedWidth)
    {
        List<Pair<Date,Date>> timeRangeDimensions = null;
        List<Pair<Date,Date>> timeAxisDimensions = null;
        // When only the Y axis is zoomed, both lists stay null. A null is still pushed below, so
        // every zoom adds exactly one level to the time stacks as well as to each Y stack.
        // prevZoom and determineSuccess pop all of them together and rely on this.
        if (!zoomOnlyYAxis)
        {
            timeRangeDimensions = new ArrayList<>();
            timeAxisDimensions = new ArrayList<>();
            // Handle each X axis
            List<JCAxis> xAxes = chart.getChartArea().getXAxes();
            for (JCAxis xAxis : xAxes)
            {
                // calculate units from chart area
                assert zoomedLeft != null;
                assert zoomedWidth != null;
                // zoomedLeft has already been shifted into the coordinates that toData expects.
                // The axis maps left to min and left + width to max.
                double newXMin = xAxis.toData(zoomedLeft);
                double newXMax = xAxis.toData(zoomedLeft+zoomedWidth);

                // A range of less than 60 is too precise to zoom into.
                if ((newXMax - newXMin) < 60)
                {
                    timeAxisDimensions.add(null);
                    timeRangeDimensions.add(null);
                    continue;
                }
                
                
                timeAxisDimensions.add(new Pair(xAxis.valueToDate(newXMin), xAxis.valueToDate(newXMax)));
                
                // Extend the zoom range so that data near its edges is not clipped off.
                TimeRange timeRange = chart.getTimeRange();
                
                // gran is only assigned and used in the fixed-granularity branch. With a
                // granularity of -1, the range is widened to the surrounding data points instead.
                double gran;
                if (timeRange.getGranularity() == -1L)
                {
                    Pair<Double, Double> outerXPair = new Pair<>(null, null);
                    
                    // Find the data points just outside the zoom range in the
                    // data views of this axis
                    for (ChartDataView dv: chart.getDataView())
                    {
                        // Only data views tied to this xAxis are pertinent.
                        if (dv.getXAxis() != xAxis)
                        {
                            continue;
                        }
                        
                        double[] dvX = dv.getXArrayCopy();
                        if (dvX != null)
                        {
                            // The data view has its own x array; the findOuterIndices(double[], double, double)
                            // function will expose the furthest left and right points to be displayed around
                            // the new zoom range.
                            Pair<Integer, Integer> indexPair = findOuterIndices(dvX, newXMin, newXMax);
                            outerXPair = updateOuterXPair(outerXPair, dvX, indexPair, newXMin, newXMax);
                        }
                        else
                        {
                            // Otherwise we iterate over each series in order
                            // to find the furthest left and right points to be displayed around the new zoom range.
                            for (ChartDataViewSeries series : dv.getSeries())
                            {
                                dvX = series.getXArrayCopy();
                                Pair<Integer, Integer> indexPair = findOuterIndices(dvX, newXMin, newXMax);
                                outerXPair = updateOuterXPair(outerXPair, dvX, indexPair, newXMin, newXMax);
                            }
                        }
                    }
                    // The pair is only still null when updateOuterXPair was never called, that is,
                    // when no data view or series is tied to this axis. In that case the zoom
                    // edges are used unchanged. The lower edge is pulled back by a further 60 axis
                    // units, and the upper edge is not.
                    Double outerXMin = outerXPair.getFirst();
                    Double outerXMax = outerXPair.getSecond();
                    
                    // Make an actual time range pair from the outer values found above
                    timeRangeDimensions.add(new Pair(xAxis.valueToDate(outerXMin != null ? (outerXMin - 60) : newXMin), 
                                                     xAxis.valueToDate(outerXMax != null ? (outerXMax) : newXMax)));
                }
                else
                {   
                    // A granularity of -2 on the time range defers to the granularity of the
                    // chart's specific time range. Either value is divided by 1000 before it is
                    // applied to axis values. Example: 300000 gives 300, so a zoom from 1000 to
                    // 2000 becomes 700 to 2300.
                    if (timeRange.getGranularity() == -2L)
                    {
                        SpecificTimeRange specificTimeRange = chart.getSpecificTimeRange();
                        gran = specificTimeRange.getGranularity() / 1000.0d;
                    }
                    else
                    {
                        gran = timeRange.getGranularity() / 1000.0d;
                    }
                    
                    // Widen the time range by one granularity step on each side
                    timeRangeDimensions.add(new Pair(xAxis.valueToDate(newXMin - gran), xAxis.valueToDate(newXMax + gran)));
                }
            }
        }
        // A null entry means the X axis is not zoomed.
        viewComponent.timeAxisDimensionsStack.push(timeAxisDimensions);

        // A null entry means the time range is not zoomed.
        viewComponent.timeRangeDimensionsStack.push(timeRangeDimensions);
    }
    
    private void zoomYAxes(@NotNull ComponentContext componentContext, boolean zoomOnlyXAxis, AbstractBaseChart chart, Integer zoomedTop, Integer zoomedHeight)
    {
        List<JCAxis> yAxes = chart.getChartArea().getYAxes();
        int yIndex = 0;
        for (JCAxis yAxis : yAxes)
        {
            NullFriendlyStack<Pair<Pair<Double,Double>,DataObject>> stack;
            // Y stacks are matched to axes by their position in getYAxes(). A stack is created the
            // first time its index is reached.
            if (viewComponent.yAxesDimensionStacks.size()==yIndex)
            {
                stack = new NullFriendlyStack<>();
                viewComponent.yAxesDimensionStacks.add(stack);
            }
            else
            {
                stack = viewComponent.yAxesDimensionStacks.get(yIndex);
            }

            if (!zoomOnlyXAxis)
            {
                assert zoomedTop != null;
                assert zoomedHeight != null;

                // Pixel y grows downward, so the top edge of the box gives the maximum and the
                // bottom edge gives the minimum.
                double newYMax = yAxis.toData(zoomedTop);
                double newYMin = yAxis.toData(zoomedTop+zoomedHeight);
                DataObject yUnit = chart.getMetaData().getAxisToUnitMap().get(yAxis);

                boolean unitIsBase = false;
                // No unit rescaling happens when the axis has no unit or when the top maps to
                // Double.MAX_VALUE. In that case yUnit stays as looked up.
                DataObject bestYUnit = null;

                // Show units?
                if (yUnit != null && newYMax != Double.MAX_VALUE)
                {
                    bestYUnit = UnitRenderer.findBestUnit(componentContext, yUnit, Math.abs(newYMax - newYMin), false);
                }

                if (bestYUnit != null)
                {
                    unitIsBase = bestYUnit.equals(UnitRenderer.findBaseUnit(componentContext, yUnit, LastNTimeRange.getSpecificDefault()));
                    if (!bestYUnit.equals(yUnit))
                    {
                        UnitRenderer unitConverter = new UnitRenderer();
                        unitConverter.setUnit(yUnit);
                        unitConverter.setDesiredUnit(bestYUnit);
                        newYMax = unitConverter.getScaledValue(componentContext, newYMax);
                        newYMin = unitConverter.getScaledValue(componentContext, newYMin);
                        yUnit = bestYUnit;
                    }
                }

                // A span is rejected as too precise only when the best unit for it is the base
                // unit. A null entry marks this axis as not zoomed for this level.
                if (unitIsBase && (JCNumberUtil.nicePrecision(newYMax-newYMin) > 6))
                {
                    stack.push(null);
                }
                else
                {
                    // The inner pair is stored as (max, min), not (min, max). Both values are
                    // already scaled into yUnit, which may have been replaced by the better unit
                    // above. Readers must use the unit stored alongside them.
                    stack.push(new Pair(new Pair(Double.valueOf(newYMax), Double.valueOf(newYMin)), yUnit));
                }
            }
            else
            {
                stack.push(null);
            }
            yIndex++;
        }
    }

    /**
     * Finds the points in a sub range of drawn data (given by the x values) around the minimum and
     * maximum x values.
     * @param values an x data array containing the drawn x data for a data view or series.
     * @param minValue the new zoom minimum value
     * @param maxValue the new zoom maximum value
     * @return an pair containing the index of the first data point to be drawn just before this minimum and
     * the first data point just after this maximum. If there is no data point before/after the zoom range, the
     * corresponding array index is returned as -1. If the array is empty (zero length), both indices are -1.
     */
    protected Pair<Integer, Integer> findOuterIndices(double[] values, double minValue, double maxValue)
    {
        // Find the index in the x values before the min value
        int beforeMinIndex = -1;
        // Treats values as ascending x data. Example: values {0, 60, 120, 180, 240}, min 90, max
        // 150: the first value above 90 is at index 2, so the index before the minimum is 1, and
        // the first value above 150 is at index 3, giving (1, 3). If the first element is already
        // above minValue, the result is -1.
        boolean beforeFound = false;
        for (int i = 0; i < values.length; i++)
        {
            if (values[i] > minValue)
            {
                beforeMinIndex = i - 1;
                beforeFound = true;
                break;
            }
        }
        
        // If none is found and there is data just return the last index
        // because it could be before the min x value depending on time range settings
        if (!beforeFound && values.length > 0)
        {
            // If every value is at or below minValue, the last index is used. The later search
            // then finds nothing above maxValue, so the result is (last, -1).
            beforeMinIndex = values.length - 1;
        }
        
        // Find the index in the x values after the max value
        int afterMaxIndex = -1;
        // The search for the maximum starts at the index before the minimum rather than at 0,
        // because no earlier value can exceed maxValue when it does not exceed minValue.
        int start = beforeMinIndex < 0 ? 0 : beforeMinIndex;
        for (int i = start; i < values.length; i++)
        {
            if (values[i] > maxValue)
            {
                afterMaxIndex = i;
                break;
            }
        }
        
        return new Pair(beforeMinIndex, afterMaxIndex);
    }
    
    /**
     * Updates the current x pair values found by findOuterIndices(double[], double, double)
     * for a specific set of x data and an outer index pair for that set of x data.
     * @param outerXPair the current outer x pair
     * @param dvX an x array containing drawn data items
     * @param indexPair a pair containing the index of the first data point to be drawn just before the minimum
     * and the first data point just after the maximum. The index pair may have -1 for either or both indices.
     * @param desiredXMin the desired x minimum value (the new zoom minimum)
     * @param desiredXMax the desired x maximum value (the new zoom maximum)
     * @return a pair containing the smallest outer x minimum and the largest outer x maximum found so far.
     */
    protected Pair<Double, Double> updateOuterXPair(Pair<Double, Double> outerXPair, double[] dvX, Pair<Integer, Integer> indexPair, Double desiredXMin, Double desiredXMax)
    {
        // Called once per data view or series on the same X axis, so the pair widens step by step:
        // the smallest left point and the largest right point win. When an index is -1, the zoom
        // edge itself takes part in the min/max instead. Example: with outer (30, 200), index pair
        // (-1, 3), dvX[3] = 250 and desired min 90, the result is (30, 250).
        Double outerXMin = outerXPair.getFirst();
        Double outerXMax = outerXPair.getSecond();
        if (indexPair.getFirst() != -1)
        {
            // Use the data point before the minimum
            if (outerXMin == null)
            {
                outerXMin = dvX[indexPair.getFirst()];
            }
            else
            {
                outerXMin = Math.min(outerXMin, dvX[indexPair.getFirst()]);
            }
        }
        else if (desiredXMin != null)
        {
            // Otherwise use the desired minimum
            if (outerXMin == null)
            {
                outerXMin = desiredXMin;
            }
            else
            {
                // Use the smaller value in order to use the largest
                // available time range.
                outerXMin = Math.min(outerXMin, desiredXMin);
            }
        }
        if (indexPair.getSecond() != -1)
        {
            // Use the data point after the maximum
            if (outerXMax == null)
            {
                outerXMax = dvX[indexPair.getSecond()];
            }
            else
            {
                outerXMax = Math.max(outerXMax, dvX[indexPair.getSecond()]);
            }
        }
        else if (desiredXMax != null)
        {
            // Otherwise use the desired maximum
            if (outerXMax == null)
            {
                outerXMax = desiredXMax;
            }
            else
            {
                // Use the larger value in order to use the largest
                // available time range.
                outerXMax = Math.max(outerXMax, desiredXMax);
            }
        }
        return new Pair<>(outerXMin, outerXMax);
    }
    
    @SuppressWarnings("unused")
    @ProcessAction("resetZoom")
    public String resetZoomAction(ActionContext actionContext)
    {
        AbstractBaseChart chart = viewComponent.getChart();
        
        List<JCAxis> xAxes = chart.getChartArea().getXAxes();
        for (JCAxis xAxis : xAxes)
        {
            // Setting the axis bounds back to their defaults undoes the zoomed axis ranges. The
            // stacks are cleared below.
            xAxis.setMaxIsDefault(true);
            xAxis.setMinIsDefault(true);
        }

        List<JCAxis> yAxes = chart.getChartArea().getYAxes();
        for (JCAxis yAxis : yAxes)
        {
            yAxis.setMaxIsDefault(true);
            yAxis.setMinIsDefault(true);
        }
        
        // Clear the zoom history
        viewComponent.timeRangeDimensionsStack.clear();
        viewComponent.timeAxisDimensionsStack.clear();
        
        for (NullFriendlyStack<Pair<Pair<Double,Double>,DataObject>> stack : viewComponent.yAxesDimensionStacks)
        {
            stack.clear();
        }
        
        // We need to mark the chart as no-longer-zoomed in order to communicate
        // the chart should become coopable again.
        chart.setZoomed(false);
        
        // setZoomed(false) runs before the exemption check, so the manager can take the chart back
        // into the co-op.
        CoopLayoutManager clm = viewComponent.coopLayoutManager;
        if (clm!=null)
        {
            clm.checkComponentExempt(viewComponent);
        }

        return null;
    }

    @SuppressWarnings("unused")
    @RenderPart("prevZoom")
    public void prevZoomAction(@NotNull FragmentContext fragmentContext) throws IOException
    {
        // Pop one zoom off the stack
        viewComponent.timeRangeDimensionsStack.pop();
        // Every zoom pushed one level onto every stack, so one level is popped from each, whether
        // that level zoomed X, Y or both.
        viewComponent.timeAxisDimensionsStack.pop();

        for (NullFriendlyStack<Pair<Pair<Double,Double>,DataObject>> stack : viewComponent.yAxesDimensionStacks)
        {
            stack.pop();
        }

        // If the stack is now empty, reset zoom
        if (viewComponent.timeRangeDimensionsStack.empty())
        {
            AbstractBaseChart chart = viewComponent.getChart();

            chart.setZoomed(false);

            // Reset all axes to their defaults
            List<JCAxis> xAxes = chart.getChartArea().getXAxes();
            for (JCAxis xAxis : xAxes)
            {
                xAxis.setMaxIsDefault(true);
                xAxis.setMinIsDefault(true);
            }

            List<JCAxis> yAxes = chart.getChartArea().getYAxes();
            for (JCAxis yAxis : yAxes)
            {
                yAxis.setMaxIsDefault(true);
                yAxis.setMinIsDefault(true);
            }

            // We need to mark the chart as no-longer-zoomed in order to communicate
            // the chart should become coopable again.
            CoopLayoutManager clm = viewComponent.coopLayoutManager;
            if (clm!=null)
            {
                clm.checkComponentExempt(viewComponent);
            }
        }

        // Return the zoom count, for validation
        Writer out = fragmentContext.getOut();
        // The count is returned so the client can check it against its own zoom depth.
        out.append(String.valueOf(viewComponent.timeRangeDimensionsStack.nonNullPosition()+1));
    }
    
    @SuppressWarnings("unused")
    @ProcessAction("updPageFromZoom")
    public String updPageFromZoomAction(ActionContext actionContext)
    {
        // Change the page's selected time range to the full period that is zoomed
        // and then clear the zoom history out
        List<Pair<Date, Date>> timePairList = viewComponent.timeAxisDimensionsStack.nonNullPeek();
        // Nothing is zoomed on the time axis, so the page range and zoom history stay as they are.
        if (timePairList==null)
        {
            return null;
        }
        Pair<Date, Date> timePair = null;
        if (!timePairList.isEmpty())
        {
            // Only the first X axis's range is applied to the page. A null entry, meaning that
            // axis was too precise, leaves the page range unchanged but the zoom is still reset.
            timePair = timePairList.get(0);
        }

        // First, clear the zoom stacks
        resetZoomAction(actionContext);

        if (timePair!=null)
        {
            // New time range
            CustomTimeRange pageTimeRange = new CustomTimeRange(timePair.getFirst(), timePair.getSecond(),
                    actionContext.getTimeRange().getGranularity());

            // Notify the component of this new time range
            actionContext.getContext().put("timeRange", pageTimeRange);
            viewComponent.contextUpdated(actionContext, null);
        }
        // A new time range affects the whole page, so a full page render path is returned.
        return getFullPageRenderPath();
    }

    @SuppressWarnings("unused")
    @ProcessAction(ACTION_CUSTOMIZE_CHART)
    public String customizeChartAction(ActionContext actionContext)
    {
        // Only the first parameter found is acted on, checked in this order: chart type, honor
        // bounds, bounds override, metric. Every branch returns null.
        String chartTypeSelection = actionContext.getParameter(PARAM_CHART_TYPE_SELECT);
        if (chartTypeSelection != null)
        {
            viewComponent.setRuntimeChartType(chartTypeSelection);
            return null;
        }
        
        String honorBounds = actionContext.getParameter(PARAM_HONOR_BOUNDS);
        if (honorBounds != null)
        {
            // The value of honorBounds itself is ignored. Without a toggle parameter, nothing
            // changes.
            String toggle = actionContext.getParameter(PARAM_TOGGLE);
            if (toggle != null)
            {
                viewComponent.getChart().setHonorBoundsOverride(Boolean.parseBoolean(toggle));
            }
            return null;
        }
        
        String boundsString = actionContext.getParameter(PARAM_BOUNDS_OVERRIDE);
        if (boundsString != null)
        {
            BoundsMethod bounds = null;
            // "default" clears the override by passing null. Any other value must be a
            // BoundsMethod constant name, or valueOf throws IllegalArgumentException.
            if (!BOUNDS_OVERRIDE_DEFAULT_VALUE.equals(boundsString))
            {
                bounds = BoundsMethod.valueOf(boundsString);
            }
            viewComponent.getChart().setBoundsOverride(bounds);
            return null;
        }
        
        String metricId = actionContext.getParameter(PARAM_METRIC);
        if (metricId != null)
        {
            String toggle = actionContext.getParameter(PARAM_TOGGLE);
            if (toggle != null)
            {
                DataObject metric = null;
                AbstractBaseChart chart = viewComponent.getChart();
                Map<ChartDataView, List<DataIndexMetaData>> dvMap = chart.getMetaData().getSeriesDataIndexMap();
                for (List<DataIndexMetaData> diList : dvMap.values())
                {
                    for (DataIndexMetaData di : diList)
                    {
                        if (di != null && di.dataObject != null && di.dataObject.getUniqueId().equals(metricId))
                        {
                            metric = di.dataObject;
                            break;
                        }
                    }
                    if (metric != null)
                    {
                        break;
                    }
                }
                
                if (metric != null)
                {
                    // A toggle of "true", in any case, shows the metric; every other value hides
                    // it. An ID not found in the chart's metadata is ignored.
                    boolean hide = !Boolean.valueOf(toggle);
                    if (hide)
                    {
                        viewComponent.hideMetric(metric);
                    }
                    else
                    {
                        viewComponent.showMetric(metric);
                    }
                }
            }
            return null;
        }
        
        return null;
    }
    
    
    // *****************         Helper Methods          *****************//

    private void appendDwellScript(StringBuilder stringBuilder, String action) {
        // The dwell call carries the component path and the _action parameter for the given
        // action.
        stringBuilder.append(
                " onmouseover=\"return Portal.setupDwell(this, '").append(path).append("', '")
                .append("_action").append('=')
                .append(action).append("', event, true)").append("\"");
    }

    private void updateInputsHash()
    {
        inputsHash = viewComponent.computeInputsDigest();
    }

    private boolean isInputsHashChanged()
    {
        // No digest recorded yet counts as changed. Digests are compared by content.
        return (inputsHash == null) || !Arrays.equals(viewComponent.computeInputsDigest(), inputsHash);
    }

    private boolean determineCollapsed()
    {
        // Walk up through the container hierarchy and check whether any of it is collapsed
        BaseViewComponent bvc = viewComponent;
        // The walk stops at the first container that is not a BaseViewComponent. Any collapsed
        // level on the way makes the chart collapsed.
        while (bvc != null)
        {
            if (bvc.isCollapsed())
            {
                return true;
            }
            
            ViewComponentContainer vcc = bvc.getContainer();
            
            if (vcc instanceof BaseViewComponent)
            {
                bvc = (BaseViewComponent)vcc;
            }
            else
            {
                bvc = null;
            }
        }
        
        return false;
    }
    
    private boolean isCoop()
    {
        // A zoomed chart can be exempt, which takes it out of co-op handling even while it remains
        // in the layout.
        return (viewComponent.coopLayoutManager != null && viewComponent.isIncludedInCoopLayout() && !viewComponent.isExempt());
    }

    @Override
    @NotNull
    protected ChartExportWizardDirector getExportWizardDirector(@NotNull ComponentContext componentContext)
    {
        return new ChartExportWizardDirector(viewComponent.getChart(), this, viewComponent.getTitleText(componentContext));
    }

    @SuppressWarnings("unused")
    @Override
    public void renderExportFromWizard(@NotNull FragmentContext fragmentContext) throws IOException
    {
        String exportType = exportWizardDirector.getExportType();
        if ("chartImage".equals(exportType))
        {
            // The wizard settings are applied only for the duration of the image render and
            // restored afterwards.
            exportWizardDirector.prepareExportFromWizard();
            try
            {
                renderImage(fragmentContext, true, true, true);
            }
            finally
            {
                exportWizardDirector.restoreAfterExportFromWizard();
            }
        }
        else
        {
            super.renderExportFromWizard(fragmentContext);
        }
    }
}

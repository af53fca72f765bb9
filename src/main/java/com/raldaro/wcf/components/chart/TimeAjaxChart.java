/*
 * Renders the customizer menus of a time chart as HTML written straight to a Writer: a bounds
 * section with four override choices and one metric section per chart data view. Each menu item
 * carries an inline handler that finds the component body by this chart's GUID and submits a
 * name=value pair, either boundsOverride or metric, through customizerSubmit.
 * renderCustomizerMetricSections rebuilds the seriesMetricsList field from the chart. The ajax
 * part renderChartCustomizerMetrics later reads that same field by data view index, so a full
 * render must come before the sub-menu request. In the main menu each metric list is cut after
 * three entries and ends with a "more..." link; the sub-menu lists every metric.
 */
package com.raldaro.wcf.components.chart;

import com.raldaro.wcf.components.chart.metadata.DataIndexMetaData;
import com.raldaro.wcf.components.chart.properties.BoundsMethod;
import com.raldaro.wcf.components.renderer.basic.StyleRenderer;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigTypeRegistry;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.jclass.chart.ChartDataView;
import com.raldaro.wcf.jclass.chart.ChartDataViewSeries;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.components.RenderPart;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;

/**
 * The TimeAjaxChart class handles the customizations for the TimeAjaxChart component and is the customizer portion of the MVC for the
 * TimeAjaxChartComponent. This class extends the BaseTimeAjaxChart class with the appropriate type of chart class.
 *
 */
public class TimeAjaxChart extends BaseTimeAjaxChart<AbstractTimeChartComponent> {
    /**
     * Attribute name/value pairs passed to StyleRenderer.renderStyleBox for the colour swatch
     * beside each metric label; the style lines the box up with the text baseline and spaces it
     * from the label.
     */
    protected static final String[][] customizerStyleBoxImage_attr = {{"style", "vertical-align: baseline; margin-right: 5px;"}};

    /**
     * Constructs this class with the appropriate component and container
     *
     * @param viewComponent     The appropriate chart component
     * @param container The container in which to put this chart
     */
    public TimeAjaxChart(AbstractTimeChartComponent viewComponent, Container container) {
        super(viewComponent, container);
    }

    /**
     * Writes one item per bounds choice. "default" stands for no override, and the other three
     * items carry BoundsMethod names. The checkmark goes on the item matching
     * chart.getBoundsOverride(), and a null override checks the default item.
     */
    @Override
    protected void renderCustomizerBoundsSection(ComponentContext context, Writer out, I18n i18n, Locale locale, String themeUrl, AbstractBaseChart chart) throws IOException {
        out.append("<div class=\"componentCustomizer\">");
        out.append("<div class=\"componentCustomizerHeader\">");
        RenderUtils.renderLabel(out, i18n, locale, "customizerBoundsLabel", null, new Object[0]);
        out.append("</div>");
        out.append("<div class=\"componentCustomizerBody\">");
        out.append("<ul class=\"menuSection\">");
        // The handler finds the component by the element id "<guid>_componentBody"; with a GUID of
        // abc this item runs
        // Component.forElement('abc_componentBody').customizerSubmit(event,true,'boundsOverride=default').
        out.append("<li onclick=\"Component.forElement('").append(getGuid()).append("_componentBody')");
        out.append(".customizerSubmit(event,true,'").append("boundsOverride").append("=").append("default").append("')\">");
        renderCustomizerCheckmark(context, out, themeUrl, chart.getBoundsOverride() == null);
        // getHtmlString supplies the label already in HTML form, so it is written without further
        // escaping.
        out.write(i18n.getHtmlString(locale, "customizerBoundsDefaultLabel"));
        out.append("</li>");
        out.append("<li onclick=\"Component.forElement('").append(getGuid()).append("_componentBody')");
        out.append(".customizerSubmit(event,true,'").append("boundsOverride").append("=").append(BoundsMethod.automatic.name()).append("')\">");
        renderCustomizerCheckmark(context, out, themeUrl, chart.getBoundsOverride() == BoundsMethod.automatic);
        out.write(i18n.getHtmlString(locale, "customizerBoundsAutoLabel"));
        out.append("</li>");
        out.append("<li onclick=\"Component.forElement('").append(getGuid()).append("_componentBody')");
        out.append(".customizerSubmit(event,true,'").append("boundsOverride").append("=").append(BoundsMethod.data.name()).append("')\">");
        renderCustomizerCheckmark(context, out, themeUrl, chart.getBoundsOverride() == BoundsMethod.data);
        out.write(i18n.getHtmlString(locale, "customizerBoundsDataLabel"));
        out.append("</li>");
        out.append("<li onclick=\"Component.forElement('").append(getGuid()).append("_componentBody')");
        out.append(".customizerSubmit(event,true,'").append("boundsOverride").append("=").append(BoundsMethod.dataAndCalibrated.name()).append("')\">");
        renderCustomizerCheckmark(context, out, themeUrl, chart.getBoundsOverride() == BoundsMethod.dataAndCalibrated);
        out.write(i18n.getHtmlString(locale, "customizerBoundsDataVsCalibratedLabel"));
        out.append("</li>");
        out.append("</ul>");
        out.append("</div>");
        out.append("</div>");
    }

    /**
     * The ajax section for rendering the metrics sub-menu
     *
     * @param fragmentContext
     * @throws IOException
     */
    @RenderPart("chartCustomizerMetrics")
    public void renderChartCustomizerMetrics(@NotNull FragmentContext fragmentContext) throws IOException {
        // The fragment is stamped with this component's timestamp before anything else is read. It
        // then lists every metric of the data view named by the "index" request parameter.
        fragmentContext.setTimestamp(getTimestamp());
        Locale locale = fragmentContext.getLocale();
        Writer out = fragmentContext.getOut();
        AbstractBaseChart chart = viewComponent.getChart();
        String themeUrl = fragmentContext.getTheme().getRequestUrl();

        // A missing index, an index past the last data view, or a view without metrics all leave
        // the fragment empty.
        String indexString = fragmentContext.getParameter("index");
        if (indexString == null) {
            return;
        }
        // A non-numeric index throws NumberFormatException here.
        int dvIndex = Integer.valueOf(indexString);
        List<ChartDataView> cdvs = chart.getDataView();
        if (dvIndex >= cdvs.size()) {
            return;
        }
        ChartDataView cdv = cdvs.get(dvIndex);
        // Reads the list built by renderCustomizerMetricSections during the last full render;
        // entry dvIndex holds that view's metrics.
        List<DataIndexMetaData> cdvSeriesMetrics = seriesMetricsList.get(dvIndex);
        if (cdvSeriesMetrics == null || cdvSeriesMetrics.isEmpty()) {
            return;
        }
        // The fragment gets no bundle from a caller, so the chart bundle is looked up here for the
        // section header label.
        I18n i18n = ConfigTypeRegistry.getI18N("component.wcf.chart");
        // false turns off the three-item cap, so the sub-menu lists all metrics.
        renderCustomizerOneMetricSection(fragmentContext, out, i18n, locale, themeUrl, chart, cdv, dvIndex, cdvSeriesMetrics, false);
    }

    @Override
    protected void renderCustomizerMetricSections(ComponentContext context, Writer out, I18n i18n, Locale locale, String themeUrl, AbstractBaseChart chart) throws IOException {
        // Rebuilt on every full render, which replaces what a later ajax sub-menu request will
        // read.
        seriesMetricsList = createCurrentSeriesMetricList(chart);
        List<ChartDataView> cdvs = chart.getDataView();
        // The loop runs over seriesMetricsList and takes entry i of both lists to be the same data
        // view; views with a null or empty metric list get no section.
        for (int dvIndex = 0; dvIndex < seriesMetricsList.size(); dvIndex++) {
            List<DataIndexMetaData> cdvSeriesMetrics = seriesMetricsList.get(dvIndex);
            if (cdvSeriesMetrics == null || cdvSeriesMetrics.isEmpty()) {
                continue;
            }
            ChartDataView cdv = cdvs.get(dvIndex);
            // true caps this section at three metrics plus a "more..." link.
            renderCustomizerOneMetricSection(context, out, i18n, locale, themeUrl, chart, cdv, dvIndex, cdvSeriesMetrics, true);
        }
    }

    /**
     * Wraps one data view's metric list in a customizer box. The header shows the view's own name,
     * or the localized "customizerMetricsLabel" when that name is empty.
     */
    private void renderCustomizerOneMetricSection(ComponentContext context, Writer out, I18n i18n, Locale locale, String themeUrl, AbstractBaseChart chart, ChartDataView cdv, int dvIndex, List<DataIndexMetaData> seriesAndMetrics, boolean doMoreSubMenu) throws IOException {
        out.append("<div class=\"componentCustomizer");
        out.append("\"").append(">");
        out.append("<div class=\"componentCustomizerHeader\">");
        // The name must be non-null, since isEmpty is called on it directly.
        if (cdv.getName().isEmpty()) {
            RenderUtils.renderLabel(out, i18n, locale, "customizerMetricsLabel", null, new Object[0]);
        } else {
            // TODO support an internationalized label for the data view
            RenderUtils.renderLabel(out, null, null, cdv.getName(), null, new Object[0]);
        }
        out.append("</div>");
        out.append("<div class=\"componentCustomizerBody\">");
        out.append("<ul class=\"menuSection\">");
        renderCustomizerMetricList(context, out, locale, themeUrl, chart, dvIndex, seriesAndMetrics, doMoreSubMenu);
        out.append("</ul>");
        out.append("</div>");
        out.append("</div>");
    }

    /**
     * Goes through the metrics in order. With doMoreSubMenu, indices 0 to 2 are rendered; at index
     * 3 a single "more..." link is written and the loop ends. So five metrics give three items
     * plus the link, and exactly three give no link.
     */
    private void renderCustomizerMetricList(ComponentContext context, Writer out, Locale locale, String themeUrl, AbstractBaseChart chart, int dvIndex, List<DataIndexMetaData> seriesAndMetrics, boolean doMoreSubMenu) throws IOException {
        for (int i = 0; i < seriesAndMetrics.size(); i++) {
            // the main menu shows at most three metrics, the rest goes to a sub-menu
            if (!doMoreSubMenu || i < 3) {
                DataIndexMetaData seriesAndMetric = seriesAndMetrics.get(i);
                renderCustomizerMetricSeries(context, out, themeUrl, chart, seriesAndMetric.series, seriesAndMetric.dataObject);
            } else {
                out.append("<li>");
                // The link passes dvIndex to invokeMetricsSubCustomizer so the sub-menu can be
                // built for this data view.
                out.append("<a href=\"#\"").append(" onclick=\"return Component.forElement('").append(viewComponent.getGuid()).append("_componentBody').invokeMetricsSubCustomizer(event, ").
                        append(String.valueOf(dvIndex)).append(")\">");
                // This label comes from the shared Constants.I18N bundle, not from the chart
                // bundle used for the headers.
                out.append(Constants.I18N.getHtmlString(locale, "more..."));
                out.append("</a>");
                out.append("</li>");
                break;
            }
        }
    }

    /**
     * Renders one toggle item: a checkmark set unless the chart reports the metric hidden, a
     * swatch in the series fill colour, and the series label. A null metric writes nothing.
     * Mouse-up submits "metric=<uniqueId>".
     */
    private void renderCustomizerMetricSeries(ComponentContext componentContext, Writer out, String themeUrl, AbstractBaseChart chart, ChartDataViewSeries series, DataObject metric) throws IOException {
        if (metric == null) {
            return;
        }
        boolean visible = true;
        if (chart.isMetricHidden(metric)) {
            visible = false;
        }
        out.append("<li");
        out.append(" onmouseup=");
        out.append("\"Component.forElement('").append(getGuid()).append("_componentBody')");
        out.append(".customizerSubmit(event,false,'").append("metric").append("=");
        // The id lands inside a single-quoted script string within an HTML attribute, so it is
        // JavaScript-escaped.
        StringEscapeUtils.escapeJavaScript(out, metric.getUniqueId()); // ??? might need to do escaping on other places where UID is output
        out.append("')\">");
        renderCustomizerCheckmark(componentContext, out, themeUrl, visible);
        // The swatch uses the fixed size arguments 10 and 12 and the shared attribute pairs.
        StyleRenderer.renderStyleBox(componentContext, out, series.getStyle().getFillColor(),
                10, 12, customizerStyleBoxImage_attr, getFragmentObjectCache(componentContext));
        // The label is HTML-escaped because it is written as element text.
        StringEscapeUtils.escapeHtml(out, series.getLabel());
        out.append("</li>");
    }

    /**
     * Builds the export wizard director from this object's path, the name "exportWizard", the
     * current chart, this customizer and the title text resolved for the given context.
     */
    @Override
    @NotNull
    protected TimeChartExportWizardDirector getExportWizardDirector(@NotNull final ComponentContext componentContext) {
        return new TimeChartExportWizardDirector(componentContext, getPath(), "exportWizard", viewComponent.getChart(), this, viewComponent.getTitleText(componentContext));
    }
}

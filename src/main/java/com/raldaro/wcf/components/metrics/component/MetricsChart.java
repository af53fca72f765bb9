/*
 * Renders a time plot of a list of metrics, with legend, layout, HTML output and metric selection
 * that change with independent mode. When not independent, post-config installs a
 * MetricLegendManager built from the metrics list as both legend populator and renderer, plus a
 * MetricsChartLayout. HTML rendering then adds an extra div that the client-side component is told
 * about through the script output. The selected metric comes first from the owning
 * MetricsComponent (not independent only), then from a generated context key when a
 * metricSelection action exists, else from the configuration's selectedMetric property;
 * saveSelectedMetric writes to the same store. Post-config and getSelectedMetric both read the
 * metrics field, so setMetrics is called before them for the list to take effect.
 */
package com.raldaro.wcf.components.metrics.component;

import com.raldaro.wcf.components.chart.AbstractBaseChart;
import com.raldaro.wcf.components.chart.AbstractChartComponent;
import com.raldaro.wcf.components.chart.TimePlot;
import com.raldaro.wcf.components.chart.metadata.ChartMetaData;
import com.raldaro.wcf.components.chart.metadata.DataIndexMetaData;
import com.raldaro.wcf.components.chart.properties.BaseUpdateHandler;
import com.raldaro.wcf.components.util.MetricPlus;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.context.ContextUtils;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigTypeRegistry;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.util.ColorUtils;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.jclass.chart.ChartDataView;
import com.raldaro.wcf.jclass.chart.JCDataIndex;
import com.raldaro.wcf.jclass.chart.JCEnvelope;
import com.raldaro.wcf.jclass.chart.JCMarker;
import com.raldaro.wcf.jclass.chart.JCThreshold;
import com.raldaro.wcf.jclass.util.legend.JCLegend;
import com.raldaro.wcf.jclass.util.legend.JCLegendItem;
import com.raldaro.wcf.portal.viewcomponents.AtomicViewComponent;

import java.awt.Color;
import java.io.IOException;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class MetricsChart extends TimePlot {
    
    /**
     * Metrics shown by the chart; a stored selection is kept only if it equals one of these, and a
     * null list clears any stored selection.
     */
    protected List<MetricPlus> metrics;
    protected List<DataObject> metricParents;
    /**
     * When true, no legend manager, layout or extra div is installed and the owning component's
     * selection is not consulted; defaults to false.
     */
    protected boolean independentMode;

    public MetricsChart(AbstractChartComponent viewComponent) {
        super(viewComponent);
    }

    public void setIndependentMode(boolean independentMode) {
        this.independentMode = independentMode;
    }

    @Override
    public boolean isShowCustomizer() {
        return false;
    }

    @Override
    public boolean isSelection() {
        // Always true, so selection falls back to the configuration's selectedMetric property
        // whenever no metricSelection action is defined.
        return true;
    }

    @Override
    protected void setPropertiesPostConfig(@NotNull ComponentContext componentContext) {
        super.setPropertiesPostConfig(componentContext);
        
        // The same manager instance serves as both populator and renderer, so both see the metrics
        // list passed in here.
        if (!independentMode) {
            MetricLegendManager mlm = new MetricLegendManager(this, metrics);
            getLegend().setLegendPopulator(mlm);
            getLegend().setLegendRenderer(mlm);
            setLayout(new MetricsChartLayout());
        }
    }

    @Override
    public Date calcEarliestDate(@NotNull ComponentContext componentContext, ConfigDataObject config) {
        // Reset so the result and the field reflect only this config's metrics; e.g. entries dated
        // d1 and d2 with d2 earlier, plus one with no date, give d2, and no dated entries give
        // null.
        earliestDate = null;
        List<?> configMetrics = config.getList("metrics");
        for (Object metricObj : configMetrics) {
            DataObject metricDataObject = null;
            // Runtime values are evaluated against the current time range; entries that are
            // neither runtime values nor data objects are ignored.
            if (metricObj instanceof RuntimeValue) {
                metricDataObject = BaseUpdateHandler.evaluateRV(componentContext, this, metricObj, "metrics", timeRange, DataObject.class);
            } else if (metricObj instanceof DataObject) {
                metricDataObject = (DataObject) metricObj;
            }

            if (metricDataObject != null) {
                Date newEarliest = metricDataObject.getEarliestDate();
                if (newEarliest != null && (earliestDate == null || newEarliest.before(earliestDate))) {
                    earliestDate = newEarliest;
                }
            }
        }
        return earliestDate;
    }

    @Override
    public void renderHTML(@NotNull RenderContext renderContext, @NotNull Appendable out, String imageURL, String path, String componentId, List<String> siblingIds,
            int zoomLevel, int timeZoomLevel) throws IOException {
        super.renderHTML(renderContext, out, imageURL, path, componentId, siblingIds, zoomLevel, timeZoomLevel);
        // The extra div is only added when the chart is used as a view with a component behind it.
        if (!independentMode && usedAsView && viewComponent != null) {
            String divName = "ChartSel" + imageURL;
            // The element id gets a "div" suffix while setExtraDiv receives the name without it.
            out.append("<div style=\"width: 100%;\" id=\"").append(divName).append("div\">");
            // With no label and no color this writes just a non-breaking space cell as an initial
            // placeholder.
            renderExtraDivContents(out, null, null, null);
            out.append("</div>");
            
            Writer scriptOut = renderContext.getScriptOut();
            scriptOut.append("Component.forElement('").append(componentId).append("_componentBody").append("').setExtraDiv('").append(divName).append("');\n");
        }
    }
    
    /**
     * Writes a one-row centered table: an optional square color swatch whose side equals the chart
     * font size in pixels, then the label with an optional bracket label; e.g. label "CPU" and
     * bracket "host1" give "CPU (host1)". A bracket label without a label is dropped.
     */
    protected void renderExtraDivContents(Appendable out, String label, String bracketLabel, Color color) throws IOException {
        out.append("<table align=\"center\"><tr>");
        if (color != null) {
            int fontSize = getFont().getSize();
            out.append("<td>");
            out.append("<table><tr>");
            out.append("<td style=\"background-color: ");
            out.append( ColorUtils.fromColor(color));
            out.append(";");
            out.append(" width: " + fontSize + "px;");
            out.append(" height: " + fontSize + "px; \">");
            out.append("</td>");
            out.append("</tr></table>");
            out.append("</td>");
        }
        out.append("<td>");
        if (label != null) {
            out.append(label);
            if (bracketLabel != null) {
                out.append(" (");
                out.append(bracketLabel);
                out.append(")");
            }
        } else {
            out.append("&nbsp;");
        }
        out.append("</td>");
        out.append("</tr></table>");
    }

    @Override
    protected void renderChartIcons(RenderContext renderContext, Appendable out) throws IOException {
        // Only zoom icons are rendered here in place of the inherited icon set.
        renderZoomIcons(renderContext, out);
    }

    @Override
    protected AbstractBaseChart.ActionCatalogue determineActions(ViewComponent chart) {
        AbstractBaseChart.ActionCatalogue actions = new AbstractBaseChart.ActionCatalogue();
        // Each defined action turns on both its chart and legend variants; flags for undefined
        // actions keep their default values.
        if (chart.isActionDefined("metricSelection")) {
            actions.hasChartSelectionAction = true;
            actions.hasLegendSelectionAction = true;
        }
        if (chart.isActionDefined("metricDwell")) {
            actions.hasChartDwellAction = true;
            actions.hasLegendDwellAction = true;
        }
        return actions;
    }

    @Override
    protected String pickLegendLabel(ComponentContext componentContext, JCLegend pickLegend,   JCLegendItem legendItem) {
        // Labels are chosen by the item's type; a null item, an unknown type or a data index
        // without view or series yields null.
        if (legendItem != null) {
            if (legendItem.itemInfo instanceof JCDataIndex) {
                JCDataIndex legendDataIndex = (JCDataIndex) legendItem.itemInfo;
                if (legendDataIndex.getDataView() != null && legendDataIndex.getSeries() != null) {
                    return findSeriesLabelForDataIndex(componentContext, legendDataIndex);
                }
            } else if (legendItem.itemInfo instanceof JCMarker) {
                JCMarker marker = (JCMarker) legendItem.itemInfo;
                if (marker != null) {
                    return findLegendMarkerLabel(componentContext, marker);
                }                
            } else if (legendItem.itemInfo instanceof JCEnvelope) {
                JCEnvelope env = (JCEnvelope) legendItem.itemInfo;
                if (env != null) {
                    return env.getLabel();
                }                 
            } else if (legendItem.itemInfo instanceof JCThreshold) {
                JCThreshold thr = (JCThreshold) legendItem.itemInfo;
                if (thr != null) {
                    return thr.getLabel();
                }                 
            }
        }
        return null;
    }
    
    /**
     * Finds the data-index metadata whose marker list contains this marker and combines the marker
     * label with that series label through a localized template, marker label as argument 0 and
     * series label as argument 1. Without a parent view or a matching entry, the plain marker
     * label is returned.
     */
    public String findLegendMarkerLabel(ComponentContext context, JCMarker marker) {
        String markerLabel = marker.getLabel();
        
        ChartDataView dv = marker.getParent();
        if (dv == null) {
            return markerLabel;
        }
        
        ChartMetaData chartMetaData = getMetaData();
        DataIndexMetaData relatedMeta = null;
        
        // The series map is expected to hold a list for every view that owns a marker; the loop
        // stops at the first entry listing the marker.
        List<DataIndexMetaData> diMetaDataList = chartMetaData.getSeriesDataIndexMap().get(dv);
        for (DataIndexMetaData dimd : diMetaDataList) {
            if ((dimd.markers != null) && dimd.markers.contains(marker)) {
                relatedMeta = dimd;
                break;
            }
        }
        
        I18n i18n = ConfigTypeRegistry.getI18N(getNamespace());
        // The template is looked up in the chart's namespace for the caller's locale, even when no
        // metadata matched and it goes unused.
        String labelTemplate = i18n.getString(context.getLocale(), "marker.compound.label.template");
        
        if (relatedMeta != null) {
            markerLabel = MessageFormat.format(labelTemplate, markerLabel, findLabelForSeries(relatedMeta.dv, relatedMeta.seriesIndex));
        }
        
        return markerLabel;
    }

    public void setMetrics(List<MetricPlus> metrics) {
        this.metrics = metrics;
    }

    @Override
    public DataObject getSelectedMetric(ComponentContext componentContext) {
        DataObject selectedMetric = null;
        // In non-independent mode a non-null choice from the owning component wins and skips
        // validation below.
        if (!independentMode) {
            selectedMetric = ((MetricsComponent) viewComponent).getSelectedMetric();
            if (selectedMetric != null) {
                return selectedMetric;
            }
        }
        
        AtomicViewComponent vc = getViewComponent();
        if (vc.isActionDefined("metricSelection") ) {
            // The key may be null, in which case nothing is read and the selection stays null.
            String metricKey = ContextUtils.getKeyForGeneratedContext(vc.getView(), "metricSelection", "selectedMetric");
            if (metricKey != null ) {
                selectedMetric = (DataObject) vc.getContext().get(metricKey);
            }
        } else if (isSelection()) {
            ConfigDataObject config = vc.getConfiguration();
            if (config != null && config.getType().hasProperty("selectedMetric")) {
                selectedMetric = (DataObject) config.get("selectedMetric");
            }
        }

        // A found value is checked with equals against each shown metric's DataObject.
        if (selectedMetric != null) {
            if (metrics != null) {
                boolean found = false;
                for (MetricPlus mp : metrics) {
                    if (selectedMetric.equals(mp.getMetric())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    selectedMetric = null;
                }
            } else {
                selectedMetric = null;
            }
            // the stored selection no longer matches a shown metric, so clear it
            if (selectedMetric == null) {
                // Null is written through the same store it was read from, so the stale value is
                // not returned again on later calls.
                saveSelectedMetric(componentContext, selectedMetric);
            }
        }

        return selectedMetric;
    }

    /**
     * Uses the same store order as getSelectedMetric: generated context key when a metricSelection
     * action exists, otherwise the configuration property. Nothing is saved if neither applies,
     * and the owning MetricsComponent is never updated here.
     */
    public void saveSelectedMetric(ComponentContext componentContext, DataObject selectedMetric) {
        AtomicViewComponent vc = getViewComponent();
        if (vc.isActionDefined("metricSelection") ) {
            String metricKey = ContextUtils.getKeyForGeneratedContext(vc.getView(), "metricSelection", "selectedMetric");
            if (metricKey != null ) {
                vc.getContext().put(metricKey, selectedMetric);
            }
        } else  if (isSelection()) {
            ConfigDataObject config = vc.getConfiguration();
            if (config != null && config.getType().hasProperty("selectedMetric")) {
                config.set("selectedMetric", selectedMetric);
            }
        }
    }

}

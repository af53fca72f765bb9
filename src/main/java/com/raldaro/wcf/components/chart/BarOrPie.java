/*
 * Builds bar and pie charts. Configuration is applied through a pre-render updater, and then a
 * reversing legend manager is installed after the inherited post-configuration step. The earliest
 * date comes from the update handler that matches the type of the "data" object. Tooltips for a
 * picked data index are built as an HTML table from the BarOrPieMetaData percents and the per-view
 * data-index metadata, with a separate path for the aggregated "other" item. When chart labels
 * exist, encoding runs up to ten snapshot passes that widen the chart area's empty border until
 * visible labels fit, then does the final PNG encode.
 */
package com.raldaro.wcf.components.chart;

import com.raldaro.wcf.components.chart.metadata.BarOrPieMetaData;
import com.raldaro.wcf.components.chart.metadata.DataIndexMetaData;
import com.raldaro.wcf.components.chart.properties.BaseUpdateHandler;
import com.raldaro.wcf.components.chart.properties.EarliestDateHandler;
import com.raldaro.wcf.components.chart.properties.PropertyUpdate;
import com.raldaro.wcf.components.chart.properties.barorpie.BarOrPieChart;
import com.raldaro.wcf.components.chart.properties.barorpie.BarOrPiePreRenderUpdate;
import com.raldaro.wcf.components.chart.properties.barorpie.YAxisUpdate;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigType;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigTypeRegistry;
import com.raldaro.wcf.core.module.config.wcfdo.EnumConfigType;
import com.raldaro.wcf.core.module.renderer.RenderConfigImpl;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.jclass.chart.ChartDataView;
import com.raldaro.wcf.jclass.chart.JCAxisTitle;
import com.raldaro.wcf.jclass.chart.JCChartArea;
import com.raldaro.wcf.jclass.chart.JCChartLabel;
import com.raldaro.wcf.jclass.chart.JCChartLabelManager;
import com.raldaro.wcf.jclass.chart.JCDataIndex;
import com.raldaro.wcf.jclass.chart.JCPieChartFormat;
import com.raldaro.wcf.jclass.chart.PiePercent;

import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation of a Bar or Pie chart.
 */
@SuppressWarnings(value = "MagicNumber")
public class BarOrPie extends AbstractBaseChart implements BarOrPieChart {

    // basic chart properties
    // orientation and layout
    protected boolean stacking = false;
    protected boolean inverted = false;
    protected boolean percentage = false;

    // Y-axis title
    protected JCAxisTitle yAxisTitle = null;
    protected YAxisUpdate yAxisUpdater = null;

    // chart labels
    protected boolean chartLabelsVisible = true;
    protected int chartLabelDataIndexMode = 2;

    public BarOrPie(AbstractChartComponent viewComponent) {
        super(viewComponent);
        // Both constructors install BarOrPieMetaData. pickLabelFromDataIndex casts the
        // metadata to that type.
        metaData = new BarOrPieMetaData();
    }

    public BarOrPie(boolean usedInPortlet, AbstractChartComponent viewComponent) {
        super(viewComponent, usedInPortlet);
        metaData = new BarOrPieMetaData();
    }

    /**
     * Bar and pie charts do not allow zooming.
     */
    protected boolean allowZooming() {
        return false;
    }

    /**
     * A null config leaves the chart unchanged. Otherwise the config's own type and containment
     * property drive one pre-render update, with this chart passed in both chart positions.
     */
    protected void setInitConfig(ComponentContext componentContext, ConfigDataObject config) {
        if (config == null) {
            return;
        }
        // no event date is passed for the pre-render update
        BarOrPiePreRenderUpdate tbUpdater = new BarOrPiePreRenderUpdate();
        tbUpdater.update(componentContext, this, this, config.getType(), config.getContainmentProperty(), config, null);
    }

    protected void setPropertiesPostConfig(@NotNull ComponentContext componentContext) {
        super.setPropertiesPostConfig(componentContext);

        // One object serves as both legend populator and legend renderer, so population and
        // rendering share its state. It is set after the inherited step, so these are the last
        // legend settings applied here.
        ReversingLegendManager legendManager = new ReversingLegendManager(this);
        getLegend().setLegendPopulator(legendManager);
        getLegend().setLegendRenderer(legendManager);
    }

    public Date calcEarliestDate(@NotNull ComponentContext componentContext, ConfigDataObject config) {
        // Reset first so that a date from an earlier call is never returned when the config has no
        // "data" object or no handler exists for its type. In both of those cases null is
        // returned.
        earliestDate = null;

        ConfigDataObject configData = config.getDataObject("data");
        if (configData == null) {
            return null;
        }

        PropertyUpdate handler = BaseUpdateHandler.getUpdateHandler(configData.getType());
        if (handler == null) {
            return null;
        }
        // Only handlers that implement EarliestDateHandler can supply a date. Any other handler
        // type leaves earliestDate null.
        if (handler instanceof EarliestDateHandler) {
            EarliestDateHandler thisHandler = (EarliestDateHandler) handler;
            earliestDate = thisHandler.getEarliestDate(componentContext, this, configData);
        }
        return earliestDate;
    }

    // public accessors
    public boolean getInvertAxes() {
        return inverted;
    }

    public void setInvertAxes(boolean invertAxes) {
        inverted = invertAxes;
    }

    public boolean isPercentage() {
        return percentage;
    }

    public void setPercentage(boolean percentage) {
        this.percentage = percentage;
    }

    public JCAxisTitle getYAxisTitle() {
        return yAxisTitle;
    }

    public void setYAxisTitle(JCAxisTitle yAxisTitle) {
        this.yAxisTitle = yAxisTitle;
    }

    public int getChartLabelDataIndexMode() {
        return chartLabelDataIndexMode;
    }

    public void setChartLabelDataIndexMode(int chartLabelDataIndexMode) {
        this.chartLabelDataIndexMode = chartLabelDataIndexMode;
    }

    public boolean isChartLabelsVisible() {
        return chartLabelsVisible;
    }

    public void setChartLabelsVisible(boolean chartLabelsVisible) {
        this.chartLabelsVisible = chartLabelsVisible;
    }

    /**
     * Builds the HTML tooltip text for the picked data index.
     */
    @SuppressWarnings("unchecked")
    protected String pickLabelFromDataIndex(JCDataIndex dataIndex, ComponentContext context) {
        StringBuilder retLabel = new StringBuilder(256);

        // Every return path wraps the text in center tags, so an out-of-range pick yields just an
        // empty center pair.
        retLabel.append("<center>");

        ChartDataView dataView = dataIndex.getDataView();
        int seriesIndex = dataIndex.getSeriesIndex();
        // need to map this series index to the percentages index since they only pertain to the datapoints
        int point = dataIndex.getPoint();

        // if the dataIndex is out of range of the DataView then don't show anything
        if (dataView == null || ((dataIndex.getSeries() == null) && seriesIndex != -10) || point < 0) {
            retLabel.append("</center>");
            return retLabel.toString();
        }

        BarOrPieMetaData thisMetaData = (BarOrPieMetaData) getMetaData();
        PiePercent[] percents = thisMetaData.getPercents();
        int numItems = thisMetaData.getNumItems();

        Map<ChartDataView, List<DataIndexMetaData>> dataIndexMap = thisMetaData.getSeriesDataIndexMap();

        // If the view has no metadata list, only the center wrapper is returned with no table.
        List<DataIndexMetaData> dvMetaData = dataIndexMap.get(dataView);

        // A pie view takes the pie path here. Any other type takes the bar path.
        boolean pieChart = dataView.getChartType() == ChartDataView.PIE;

        if (dvMetaData != null) {
            // On a pie, seriesIndex is already the metadata id and -10 marks the "other" slice. On
            // a bar, seriesIndex is a position in percents, and percents[seriesIndex].index gives
            // the metadata id. The last bar is the "other" item when the metadata has one; for
            // example, with numItems 5 and an other item, seriesIndex 4 picks it.
            boolean pickedOtherItem = (seriesIndex == -10);

            int seriesId = seriesIndex;
            if (!pieChart) {
                seriesId = percents[seriesIndex].index;
                pickedOtherItem = (thisMetaData.hasOtherItem() && (seriesIndex == numItems - 1));
            }
            if (pickedOtherItem) {
                JCPieChartFormat format = (JCPieChartFormat) dataView.getChartFormat(ChartDataView.PIE);
                retLabel.append(format.getOtherLabel());
                retLabel.append("<br/>");
            }

            ConfigDataObject config = viewComponent.getConfiguration();
            I18n i18n = ConfigTypeRegistry.getI18N(config.getNamespace());
            Locale contextLocale = context.getLocale();

            // The header row holds three localized column titles: item, data and percentage.
            retLabel.append("<table border=\"0\">");

            retLabel.append("<tr>");
            retLabel.append("<td>");
            retLabel.append(i18n.getString(contextLocale, "otherToolTipItem.label"));
            retLabel.append("</td>");
            retLabel.append("<td>");
            retLabel.append(i18n.getString(contextLocale, "otherToolTipData.label"));
            retLabel.append("</td>");
            retLabel.append("<td>");
            retLabel.append(i18n.getString(contextLocale, "otherToolTipPercentage.label"));
            retLabel.append("</td>");
            retLabel.append("</tr>");

            // run through the selected item
            if (pickedOtherItem) {
                // Each other-item percent carries its own index into the view metadata, giving one
                // row per merged item. A null array adds no rows.
                PiePercent otherItemPercents[] = thisMetaData.getOtherItemPercents();
                if (otherItemPercents != null) {
                    for (PiePercent otherItemPercent : otherItemPercents) {
                        appendItemText(context, dvMetaData.get(otherItemPercent.index), otherItemPercent, retLabel, true);
                    }
                }
            } else {
                int item = 0;
                // On a pie, the code searches percents linearly for the entry whose index equals
                // seriesId. For example, indices [3,0,1] with seriesId 0 give item 1. If there is
                // no match, item ends at percents.length and the check below skips the row.
                if (pieChart) {
                    for (PiePercent percent : percents) {
                        if (seriesId == percent.index) {
                            break;
                        }
                        item++;
                    }
                } else {
                    // On a bar, the picked series position is already the position in percents.
                    item = seriesIndex;
                }
                if (item < percents.length) {
                    // The metadata is looked up by id, but the percent is looked up by position in
                    // percents.
                    appendItemText(context, dvMetaData.get(seriesId), percents[item], retLabel, false);
                }
            }
            retLabel.append("</table>");
        }
        retLabel.append("</center>");

        return retLabel.toString();
    }

    protected void appendItemText(ComponentContext context, DataIndexMetaData diMetaData, PiePercent piePercent, StringBuilder retLabel,
                                  boolean otherItem) {
        // A null metadata, percent or builder appends nothing, so no partial row is written.
        if (diMetaData == null || piePercent == null || retLabel == null) {
            return;
        }
        retLabel.append("<tr>");
        retLabel.append("<td>");
        retLabel.append(diMetaData.seriesLabel);
        retLabel.append("</td>");
        retLabel.append("<td>");
        DataRenderer renderer = diMetaData.renderer;
        // With a renderer, the value is formatted with its unit. Without one, the raw value is
        // appended through StringBuilder.append(Object).
        if (renderer != null) {
            RenderConfig config = new RenderConfigImpl();
            config.renderUnit(true);
            String text = renderer.getRenderedText(context, diMetaData.dataValue, config);
            retLabel.append(text);
        } else {
            retLabel.append(diMetaData.dataValue);
        }
        retLabel.append("</td>");
        retLabel.append("<td><center>");
        // pct is a fraction, shown as a whole percent. For example, 0.256 becomes 25.6 and rounds
        // to 26.
        retLabel.append(Math.round(piePercent.pct * 100.0));
        retLabel.append("</center></td>");
        retLabel.append("</tr>");
    }

    /**
     * Handles the case where the data configuration matches but the chart was all missing data at the particular requested time.
     */
    protected void handleMissingAllData() {
        // Acts only when the missingAllData flag is set. Each view then loses its name, and both
        // axes get annotation method 1.
        if (missingAllData) {
            List<ChartDataView> views = getDataView();
            if (views != null && !views.isEmpty()) {
                for (ChartDataView view : views) {
                    view.setName("");
                    view.getYAxis().setAnnotationMethod(1);
                    view.getXAxis().setAnnotationMethod(1);
                }
            }
        }
    }

    /**
     * Return the EnumConfigType for the this chart type
     */
    protected EnumConfigType getEnumChartType() {
        // Walks the config type: the value type of the "general" property, then that type's
        // "chartType" property. Returns its value type only if it is an EnumConfigType, and null
        // otherwise.
        ConfigDataObject config = viewComponent.getConfiguration();
        ConfigType type = config.getType();
        ConfigProperty configProperty = type.getProperty("general");
        type = configProperty.getValueType();
        // this has to be the EnumConfigType of this property
        configProperty = type.getProperty("chartType");
        ConfigType configType = configProperty.getValueType();
        if (configType instanceof EnumConfigType) {
            return (EnumConfigType) configType;
        }

        return null;
    }

    // Since we have the chart type in this class, don't need to set this
    // value on the data views.
    protected void setChartTypeOnDataViews() {
    }

    /**
     * Encodes the chart, first adjusting the chart area so the chart labels fit.
     */
    protected Exception encodeChart(RenderContext renderContext, ByteArrayOutputStream chartOut) {
        // we have to figure out the chart labels prior to the final
        // encodeChart, so if we've got any labels then we have
        // to encode the chart first without output
        // because we need to know where and what the bounds of
        // the labels are
        JCChartLabelManager clm = getChartLabelManager();
        // Without chart labels, a single direct PNG encode is enough.
        if (clm.getNumChartLabels() == 0) {
            return encodeChart(renderContext, chartOut, ENCODE_AS_PNG);
        }

        // Each snapshot pass encodes with no output, which lays out the labels, and
        // checkChartLabels then enlarges the area border. The loop stops when the labels fit, when
        // a snapshot fails, or after 10 passes.
        int count = 0;
        boolean chartOK = false;
        while (!chartOK && count < 10) {
            Exception e = encodeChart(renderContext, null, SNAPSHOT);
            if (e != null) {
                break;
            }

            chartOK = checkChartLabels();
            count++;
        }

        // The final encode runs even if the labels never fit, and its exception (or null) is the
        // result.
        return encodeChart(renderContext, chartOut, ENCODE_AS_PNG);
    }

    @SuppressWarnings("unchecked")
    protected boolean checkChartLabels() {
        JCChartArea area = getChartArea();
        Rectangle bounds = area.getBounds();
        JCChartLabelManager clm = getChartLabelManager();
        int left = 0;
        int right = 0;
        int top = 0;
        int bottom = 0;
        boolean changed = false;

        // A label located at (-9999, -9999) counts as hidden and is skipped.
        Point invisiblePoint = new Point(-9999, -9999);
        List<JCChartLabel> labels = clm.getChartLabels();
        for (JCChartLabel label : labels) {
            JLabel jLabel = (JLabel) label.getComponent();
            // not visible
            if (jLabel.getLocation().equals(invisiblePoint)) {
                continue;
            }

            Rectangle jlBounds = jLabel.getBounds();
            boolean contains = bounds.contains(jlBounds);
            if (!contains) {
                // Each side keeps the largest overflow over all labels. For example, area x=10
                // width 200 with a label at x=5 width 30 gives leftDiff -5, so left becomes 5,
                // while rightDiff is 210-35=175, so there is no right overflow.
                int leftDiff = jlBounds.x - bounds.x;
                if (leftDiff < 0) {
                    left = Math.max(Math.abs(leftDiff), left);
                    changed = true;
                }

                int topDiff = jlBounds.y - bounds.y;
                if (topDiff < 0) {
                    top = Math.max(Math.abs(topDiff), top);
                    changed = true;
                }

                int rightDiff = (bounds.x + bounds.width) - (jlBounds.x + jlBounds.width);
                if (rightDiff < 0) {
                    right = Math.max(Math.abs(rightDiff), right);
                    changed = true;
                }

                int bottomDiff = (bounds.y + bounds.height) - (jlBounds.y + jlBounds.height);
                if (bottomDiff < 0) {
                    bottom = Math.max(Math.abs(bottomDiff), bottom);
                    changed = true;
                }
            }
        }

        // Returning true means that no visible label crosses the area bounds, which ends the
        // snapshot loop.
        if (!changed) {
            return true;
        }

        // The current border's insets are added, so each pass grows the previous padding instead
        // of replacing it.
        Border border = area.getBorder();
        if (border != null) {
            Insets insets = border.getBorderInsets(area);
            left += insets.left;
            right += insets.right;
            top += insets.top;
            bottom += insets.bottom;
        }

        // EmptyBorder takes top, left, bottom, right in that order, unlike the left-first order
        // used above.
        area.setBorder(new EmptyBorder(top, left, bottom, right));
        // Labels and the area are recalculated so that the next snapshot lays out with the new
        // border. Returning false asks the caller for another pass.
        clm.markAllChartLabelsForRecalc();
        area.setChanged(true, 2);
        area.recalc();

        return false;
    }

    public void setYAxisUpdater(YAxisUpdate updater) {
        this.yAxisUpdater = updater;
    }

    public YAxisUpdate getYAxisUpdater() {
        return yAxisUpdater;
    }

    public boolean isAdjustTimeRange() {
        return false;
    }

}

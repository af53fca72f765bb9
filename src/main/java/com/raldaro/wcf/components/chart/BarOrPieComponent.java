package com.raldaro.wcf.components.chart;

import com.raldaro.wcf.components.chart.metadata.BarOrPieMetaData;
import com.raldaro.wcf.components.chart.metadata.DataIndexMetaData;
import com.raldaro.wcf.components.chart.properties.BaseUpdateHandler;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.context.ContextUtils;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.jclass.chart.ChartDataView;
import com.raldaro.wcf.jclass.chart.JCChartStyle;
import com.raldaro.wcf.jclass.chart.JCDataIndex;
import com.raldaro.wcf.jclass.chart.JCPickItem;
import com.raldaro.wcf.jclass.chart.JCPieChartFormat;
import com.raldaro.wcf.jclass.chart.PiePercent;
import com.raldaro.wcf.jclass.util.legend.JCLegendItem;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import java.awt.Point;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Component for a Bar or Pie chart.
 */
public class BarOrPieComponent extends AbstractChartComponent {

    private static final Log LOG = LogFactory.getLog(BarOrPieComponent.class);

    public BarOrPieComponent(BaseViewComponent.Builder builder) {
        super(builder);
    }

    /**
     * Create a new concrete instance of AbstractBaseChart
     */
    protected AbstractBaseChart getNewChart() {
        return new BarOrPie(this);
    }

    /**
     * We determine our layout from the chart type.
     */
    protected void determineCoopLayout() {
        // Pie charts stay out of the coop layout. Every other type, and a null config, falls
        // through to the superclass. Without a "general" object, the property's default enum
        // decides the type.
        ConfigDataObject config = getConfiguration();
        if (config != null) {
            ConfigDataObject general = (ConfigDataObject) config.get("general");

            ConfigProperty generalProperty = config.getType().getProperty("general");
            ConfigProperty chartTypeProperty = generalProperty.getValueType().getProperty("chartType");

            String chartTypeEnum;
            if (general == null) {
                chartTypeEnum = BaseUpdateHandler.getDefaultEnum(chartTypeProperty);
            } else {
                chartTypeEnum = BaseUpdateHandler.getEnum(general, chartTypeProperty);
            }
            if ("pie".equals(chartTypeEnum)) {
                includedInCoopLayout = false;
                return;
            }
        }
        super.determineCoopLayout();
    }

    /**
     * The following keys will get set in the Context depending on the action that
     * occurred.
     * Key                 Type                    Description
     * action.selectedValue     Double                  the "data value" that was selected. For example, if a bar chart is used to
     * show stock price changes and the selected point corresponded to IBM stock and its value was 53.0
     * and the color of the bar represented an increase in value, then the selectedValue would be 53.0.
     * action.selectedValueId   Object                  the ID of the selected value. If this was a pie chart, then the "ID" can be
     * used to uniquely identify the selected value. For example, if the selected item on the Pie
     * chart was for a stock then the selectedValueId may be "IBM".
     * action.selectedCountItem Object                  text object that represents the count pick item. May be null.
     */
    private static final String GEN_CONTEXT_VALUE_KEY = "selectedValue";
    private static final String GEN_CONTEXT_VALUE_ID_KEY = "selectedValueId";
    private static final String GEN_CONTEXT_COUNT_ITEM_KEY = "selectedCountItem";
    /**
     * Not in the table above: holds the item's dataParent, or null for the other item.
     */
    private static final String GEN_CONTEXT_ITEM_PARENT_KEY = "selectedItemParent";

    @Nullable
    public Reaction handleAction(@NotNull ActionContext actionContext, @Nullable String action) throws IOException {
        // Checks run in this order: no chart, no action, unsupported action. Each one breaks the
        // flow.
        AbstractBaseChart lookupChart = chart;
        if (lookupChart == null) {
            LOG.warn("No chart to perform action on!");
            return BREAK_FLOW;
        }

        if (action == null) {
            LOG.warn("No action specified!");
            return BREAK_FLOW;
        }
        if (!action.equals("selection") && !action.equals("dwell")
                && !action.equals("legendSelection") && !action.equals("legendDwell")
                && !action.equals("viewSelection") && !action.equals("viewDwell")) {
            LOG.warn("Only selection and dwell actions are supported!");
            return BREAK_FLOW;
        }

        // for view actions, we don't need to determine what was selected on the chart
        if (action.equals("viewSelection") || action.equals("viewDwell")) {
            return getReaction(action);
        }

        // x and y must be integer strings. Integer.parseInt throws NumberFormatException for a
        // missing or non-numeric value.
        String[] pickStrings = new String[2];
        pickStrings[0] = actionContext.getParameter("x");
        pickStrings[1] = actionContext.getParameter("y");

        int pickX = 0;
        if (pickStrings.length >= 1) {
            pickX = Integer.parseInt(pickStrings[0]);
        }

        int pickY = 0;
        if (pickStrings.length >= 2) {
            pickY = Integer.parseInt(pickStrings[1]);
        }

        JCPickItem pickItem = lookupChart.pickItem(new Point(pickX, pickY), null, 2, 1);
        JCDataIndex dataIndex = null;
        if (pickItem != null) {
            Object pickItemItem = pickItem.getItem();
            if (pickItemItem instanceof JCDataIndex) {
                dataIndex = (JCDataIndex) pickItemItem;
            } else // If they selected a legend item, then handle as if they selected on the chart.
            if (pickItemItem instanceof JCLegendItem) {
                JCLegendItem legendItem = (JCLegendItem) pickItemItem;
                if (legendItem.itemInfo instanceof JCDataIndex) {
                    dataIndex = (JCDataIndex) legendItem.itemInfo;
                }
            }
        }
        // A pick on empty space, or on a legend item without a data index, breaks the flow.
        if (dataIndex != null) {
            Context thisContext = actionContext.getContext();

            int seriesIndex = dataIndex.getSeriesIndex();

            ChartDataView dataView = dataIndex.getDataView();

            BarOrPieMetaData metaData = (BarOrPieMetaData) lookupChart.getMetaData();

            PiePercent[] percents = metaData.getPercents();
            int numItems = metaData.getNumItems();

            Map<ChartDataView, List<DataIndexMetaData>> dataIndexMap = metaData.getSeriesDataIndexMap();

            List<DataIndexMetaData> dvMetaData = dataIndexMap.get(dataView);

            boolean barChart = dataView.getChartType() != ChartDataView.PIE;

            DataIndexMetaData meta = null;
            JCChartStyle style = null;
            if (dvMetaData != null) {
                boolean pickedOtherItem = (seriesIndex == -10);

                int seriesId = seriesIndex;
                // This is the same mapping as the tooltip. For bars the series index is a position
                // in percents, and the last bar is the other item when one exists.
                if (barChart) {
                    seriesId = percents[seriesIndex].index;
                    pickedOtherItem = (metaData.hasOtherItem() && (seriesIndex == numItems - 1));
                }
                if (pickedOtherItem) {
                    JCPieChartFormat format = (JCPieChartFormat) dataView.getChartFormat(ChartDataView.PIE);
                    style = format.getOtherStyle();
                } else {
                    style = dataView.getChartStyle(seriesId);
                    meta = dvMetaData.get(seriesId);
                }
            }

            String valueId = null;
            double value = 0.0;
            Object countItem;
            Object itemParent;
            // meta stays null for the other item and when the view has no metadata. Both cases
            // report the other value and ID.
            if (meta != null) {
                // Only String IDs and Double values are passed on. Other types leave null and 0.0.
                if (meta.dataId instanceof String) {
                    valueId = (String) meta.dataId;
                }
                if (meta.dataValue instanceof Double) {
                    value = (Double) meta.dataValue;
                }
                countItem = meta.countObject;
                itemParent = meta.dataParent;
            } else {
                value = metaData.getOtherValue();
                Object otherId = metaData.getOtherId();
                if (otherId instanceof String) {
                    valueId = (String) otherId;
                }
                countItem = null;
                itemParent = null;
            }

            String valueIdKey = ContextUtils.getKeyForGeneratedContext(getView(), action, BarOrPieComponent.GEN_CONTEXT_VALUE_ID_KEY);
            thisContext.put(valueIdKey, valueId);

            String valueKey = ContextUtils.getKeyForGeneratedContext(getView(), action, BarOrPieComponent.GEN_CONTEXT_VALUE_KEY);
            thisContext.put(valueKey, value);

            String countItemKey = ContextUtils.getKeyForGeneratedContext(getView(), action, BarOrPieComponent.GEN_CONTEXT_COUNT_ITEM_KEY);
            thisContext.put(countItemKey, countItem);

            String itemParentKey = ContextUtils.getKeyForGeneratedContext(getView(), action, BarOrPieComponent.GEN_CONTEXT_ITEM_PARENT_KEY);
            thisContext.put(itemParentKey, itemParent);

            // Unlike the keys above, this key is not scoped by view or action. style may be null.
            String chartStyleKey = "selectedStyle";
            thisContext.put(chartStyleKey, styleToXML(style));

            // Legend actions get no selectedY. For bars, the pick Y is made relative to the chart
            // area and converted through the y-axis. Example: pickY 150 with the area at y 20
            // converts an offset of 130.
            if (action.equals("selection") || action.equals("dwell")) {
                String yKey = ContextUtils.getKeyForGeneratedContext(getView(), action, "selectedY");
                if (barChart) {
                    int relPickY = pickY - lookupChart.getChartArea().getY();

                    double ydata = dataView.getYAxis().toData(relPickY);
                    thisContext.put(yKey, ydata);
                } else {
                    // for pie charts, there is no y value
                    thisContext.put(yKey, null);
                }
            }
            return getReaction(action);
        } else {
            return BREAK_FLOW;
        }
    }
}

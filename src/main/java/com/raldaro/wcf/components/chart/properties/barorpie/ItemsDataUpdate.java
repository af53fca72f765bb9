/*
 * Builds a bar or pie chart's whole data model and metadata in one step from the items it
 * collects. Calls must come in order: updateStart empties the item list, updateNode adds each item
 * handler's result, and updateDone reads every item's value, works out the shares and series
 * order, and replaces the chart's data model and metadata. The item list is the only state shared
 * between these calls.
 */
package com.raldaro.wcf.components.chart.properties.barorpie;

import com.raldaro.wcf.components.chart.AbstractBaseChart;
import com.raldaro.wcf.components.chart.metadata.BarOrPieMetaData;
import com.raldaro.wcf.components.chart.metadata.DataIndexMetaData;
import com.raldaro.wcf.components.chart.properties.BarDataSetImpl;
import com.raldaro.wcf.components.chart.properties.BaseUpdateHandler;
import com.raldaro.wcf.components.chart.properties.DataSetImpl;
import com.raldaro.wcf.components.chart.properties.PropertyUpdate;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.jclass.chart.ChartDataView;
import com.raldaro.wcf.jclass.chart.JCPieChartFormat;
import com.raldaro.wcf.jclass.chart.PiePercent;
import com.raldaro.wcf.jclass.chart.model.BasicDataPoint;
import com.raldaro.wcf.jclass.chart.model.DataPointException;
import com.raldaro.wcf.jclass.chart.model.impl.DefaultDataModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Update handler of a bar or pie chart's data: each configured item (read by ItemUpdate) is a series of one point, its
 * value the item's value. A pie keeps the items in their order (its format sorts the slices); a bar chart puts them in
 * the order of the general sort order. The chart's metadata gets each item's share (PiePercent, in series order) and
 * its label, id and value, which the chart's tooltips and actions read.
 */
public class ItemsDataUpdate extends BaseUpdateHandler {
    private static final Log LOG = LogFactory.getLog(ItemsDataUpdate.class);

    /**
     * Filled by updateNode and read by updateDone; updateStart clears it, so items from an earlier
     * update never carry over.
     */
    private final List<ItemUpdate> items = new ArrayList<ItemUpdate>();

    public ItemsDataUpdate() {
    }

    @Override
    public void updateStart(Object rootTarget, Object target, ConfigProperty dataProperty, ConfigDataObject dataObject,
                            ConfigDataObject parentDataObject) {
        items.clear();
    }

    /** An item's handler (ItemUpdate) gives itself with the item's settings; it is kept for updateDone. */
    @Override
    public void updateNode(ComponentContext componentContext, Object rootTarget, Object target, ConfigProperty property,
                           ConfigDataObject propertyVal, int index, ConfigDataObject dataObject, ConfigDataObject parentDataObject) {
        // A null property value gets no handler, and any result that is not an ItemUpdate is
        // passed to the base class's updateNode, so only item nodes are collected here.
        PropertyUpdate handler = propertyVal == null ? null : getHandlersUpdateHandler(property);
        Object item = handler == null ? null
                : handler.update(componentContext, rootTarget, target, property.getValueType(), property, propertyVal, dataObject);
        if (item instanceof ItemUpdate) {
            items.add((ItemUpdate) item);
        } else {
            super.updateNode(componentContext, rootTarget, target, property, propertyVal, index, dataObject, parentDataObject);
        }
    }

    @Override
    public void updateDone(ComponentContext componentContext, Object rootTarget, Object target, ConfigDataObject dataObject,
                           ConfigDataObject parentDataObject) {
        AbstractBaseChart chart = (AbstractBaseChart) rootTarget;
        ChartDataView view = chart.getDataView(0);
        boolean pie = view.getChartType() == ChartDataView.PIE;

        int count = items.size();
        double[] values = new double[count];
        List<DataIndexMetaData> itemData = new ArrayList<DataIndexMetaData>(count);
        double total = 0;
        // An item with no value source, a data point with an exception, or a value that is not a
        // Number keeps the value 0 and no dataValue or renderer in its metadata. It still counts
        // as an item and adds 0 to the total.
        for (int i = 0; i < count; i++) {
            ItemUpdate item = items.get(i);
            DataIndexMetaData meta = new DataIndexMetaData();
            meta.seriesLabel = item.getLabel();
            meta.dataId = item.getValueId();
            if (item.getValueSource() != null) {
                DataPoint dp = item.getValueSource().getDataPoint(componentContext);
                Object value = dp.getException() == null ? dp.getValue(componentContext) : null;
                if (value instanceof Number) {
                    values[i] = ((Number) value).doubleValue();
                    meta.dataValue = values[i];
                    meta.renderer = dp.getRenderer(componentContext);
                }
            }
            total += values[i];
            itemData.add(meta);
        }

        // Each share is the item's part of the total, so values 2 and 6 give 0.25 and 0.75. A
        // total of 0, from no items or all-zero values, gives every share 0 instead of dividing by
        // zero.
        PiePercent[] percents = new PiePercent[count];
        for (int i = 0; i < count; i++) {
            percents[i] = new PiePercent(i, total == 0 ? 0 : values[i] / total);
        }
        // Only a bar chart is reordered. After sorting, the position in percents is the series
        // number and each entry's index names its item. With shares 0.25 and 0.75 and order 2,
        // percents becomes item 1 (0.75), then item 0 (0.25).
        if (!pie) {
            // the general sort order, which GeneralUpdate keeps in the pie format: 1 ascending, 2 descending
            final int order = ((JCPieChartFormat) view.getChartFormat(ChartDataView.PIE)).getSortOrder();
            if (order != 0) {
                // Arrays.sort on objects is stable, so items with equal shares keep their
                // configured order.
                Arrays.sort(percents, new Comparator<PiePercent>() {
                    public int compare(PiePercent a, PiePercent b) {
                        // Any order other than 1 sorts descending, so values other than 0 and 1
                        // behave like 2.
                        return order == 1 ? Double.compare(a.pct, b.pct) : Double.compare(b.pct, a.pct);
                    }
                });
            }
        }

        DataSetImpl ds = pie ? new PieDataSetImpl((BarOrPieChart) chart) : new BarDataSetImpl(view.getChartType());
        for (int series = 0; series < count; series++) {
            // Maps a series number to its item: the same number for a pie, or the sorted entry's
            // index for a bar chart.
            int item = pie ? series : percents[series].index;
            BasicDataPoint point = new BasicDataPoint();
            // Every series holds one point at x 0, so each item becomes a series of its own.
            point.xValue = 0;
            point.yValue = values[item];
            point.seriesId = series;
            point.seriesLabel = itemData.get(item).seriesLabel;
            ds.setSeriesLabel(series, point.seriesLabel);
            ds.addDataPoint(point);
        }
        DefaultDataModel model = new DefaultDataModel();
        model.addDataSet(ds);
        // If setting the model fails, the failure is only logged, and the metadata below is still
        // replaced.
        try {
            chart.setDataModel(model);
        } catch (DataPointException e) {
            LOG.error("Error setting the chart's data model", e);
        }

        // The percents are stored in series order, while itemData stays in configured item order.
        // Each percent's index links the two.
        BarOrPieMetaData metaData = (BarOrPieMetaData) chart.getMetaData();
        metaData.setPercents(percents);
        metaData.setNumItems(count);
        metaData.setOtherItem(false);
        metaData.getSeriesDataIndexMap().put(chart.getDataView(0), itemData);
    }
}

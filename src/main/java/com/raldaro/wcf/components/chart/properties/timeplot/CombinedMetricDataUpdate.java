/*
 * Builds a time chart's data views from a list of simple metric data objects held in one
 * configuration object. update fills one MetricsData per list entry through a shared
 * SimpleMetricDataUpdate. collateMetrics then merges them into AllMetricsData and resolves the
 * grouping, and updateFromMetrics populates one data view at a time before the chart is restyled
 * and its no-data threshold added. The inherited per-object fill hooks do nothing, since filling
 * happens entry by entry inside update.
 */
package com.raldaro.wcf.components.chart.properties.timeplot;

import com.raldaro.wcf.components.chart.metadata.ChartMetaData;
import com.raldaro.wcf.components.chart.properties.TimeChart;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigType;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.jclass.chart.ChartDataView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CombinedMetricDataUpdate extends MetricDataUpdate
{

    public static final String SINGLE_PARENT_METRIC_DATA_PROPERTY_NAME = "simpleMetricData";
    public static final String SHOW_LEGEND_GROUP_HEADINGS_PROPERTY_NAME = "showLegendGroupHeadings";

    @Override
    public Object update(ComponentContext componentContext,
            Object rootTarget,
            Object target,
            ConfigType dataType,
            ConfigProperty dataProperty,
            ConfigDataObject dataObject,
            ConfigDataObject parentDataObject)
    {
        // Every path returns null; a missing data object or a root that is not a TimeChart leaves
        // the chart untouched.
        if (dataObject == null || !(rootTarget instanceof TimeChart))
            return null;

        TimeChart chart = (TimeChart) rootTarget;
        boundsMap = new HashMap<>();

        List<?> simpleObjects = (List<?>) dataObject.get(SINGLE_PARENT_METRIC_DATA_PROPERTY_NAME);
        if (simpleObjects == null) {
            return null;
        }

        // The value "default" asks collateMetrics to pick the grouping from the collated data
        // through determineGrouping; an explicitly set grouping is used as given.
        String grouping = "default";
        if (dataObject.getType().hasProperty("grouping") &&
            dataObject.isSet("grouping")) {
            grouping = getEnum(dataObject, "grouping");
        }
        // When the type lacks this property, the field keeps whatever value it already had on this
        // instance.
        if (dataObject.getType().hasProperty(SHOW_LEGEND_GROUP_HEADINGS_PROPERTY_NAME)) {
            showLegendGroupHeadings = dataObject.getBoolean(SHOW_LEGEND_GROUP_HEADINGS_PROPERTY_NAME);
        }
        SimpleMetricDataUpdate simpleUpdate = new SimpleMetricDataUpdate();

        if (dataObject.getType().hasProperty("useRegisteredStyles")) {
            simpleUpdate.setUseRegisteredStyles(dataObject.getBoolean("useRegisteredStyles"));
        }
        determineDataAtShowStartEndTimes(dataObject, chart);

        TimeRange tr = ((TimeChart)rootTarget).getTimeRange();

        List<MetricsData> dataList = new ArrayList<MetricsData>();
        for (Object simpleObject : simpleObjects) {
            // All entries share the chart's single TimeRange, and dataList keeps the order of
            // simpleObjects.
            MetricsData mData = new MetricsData();
            mData.timeRange = tr;

            dataList.add(mData);
            // For each entry, parents are filled before metrics. Both calls get the value type of
            // the simpleMetricData property and the combined object as parent. Each element must
            // be a ConfigDataObject or the cast throws.
            simpleUpdate.fillInMetricParents(componentContext,
                (TimeChart) rootTarget,
                dataType.getProperty(SINGLE_PARENT_METRIC_DATA_PROPERTY_NAME).getValueType(),
                (ConfigDataObject) simpleObject,
                dataObject,
                mData);
            simpleUpdate.fillInMetrics(componentContext,
                (TimeChart) rootTarget,
                dataType.getProperty(SINGLE_PARENT_METRIC_DATA_PROPERTY_NAME).getValueType(),
                (ConfigDataObject) simpleObject,
                dataObject,
                mData);
        }

        AllMetricsData allMetrics = collateMetrics(componentContext, chart, dataList, grouping);

        setupNoDataZones(allMetrics, chart);

        // allMetrics.grouping is passed rather than the raw request, so a "default" request
        // reaches the data views already resolved.
        updateFromMetrics(componentContext,
            (TimeChart) rootTarget,
            dataObject,
            parentDataObject,
            allMetrics,
            allMetrics.grouping);


        // Styling runs after all data views are populated, and the no-data threshold is added last
        // using the zones set up above.
        chart.updateChartStyle(componentContext);
        addNoDataThreshold(chart, allMetrics.noDataZones);

        return null;
    }

    // Metric parents are filled in per simple metric data object inside update().
    @Override
    protected void fillInMetricParents(ComponentContext componentContext,
                                       TimeChart rootTarget,
                                       ConfigType dataType,
                                       ConfigDataObject dataObject,
                                       ConfigDataObject parentDataObject,
                                       MetricsData data)
    {
        // do nothing.
    }

    /**
     * Empty, as the metrics for each entry are filled by the SimpleMetricDataUpdate inside update.
     */
    public void fillInMetrics(ComponentContext componentContext,
                               Object rootTarget,
                               DataObject dataObject,
                               DataObject parentDataObject,
                               MetricsData data)
    {
        // do nothing.
    }


    /**
     * Asks a SimpleMetricDataUpdate for the earliest date of each non-null entry and keeps the
     * earliest one. Entries returning null are ignored, and the result is null when none returns a
     * date. For example, entry dates at 200 ms, null and 150 ms give 150 ms.
     */
    @Override
    public Date getEarliestDate(ComponentContext componentContext, Object rootTarget, ConfigDataObject data)
    {
        List<ConfigDataObject> simpleObjects = data.getList(SINGLE_PARENT_METRIC_DATA_PROPERTY_NAME);
        Date earliestDate = null;
        SimpleMetricDataUpdate simpleUpdate = new SimpleMetricDataUpdate();
        for (ConfigDataObject simpleObject : simpleObjects) {
            if (simpleObject == null) {
                continue;
            }

            Date newEarliestDate = simpleUpdate.getEarliestDate(componentContext, rootTarget, simpleObject);
            if (newEarliestDate != null && (earliestDate == null || newEarliestDate.before(earliestDate))) {
                earliestDate = newEarliestDate;
            }
        }

        return earliestDate;
    }

    @Override
    protected AllMetricsData collateMetrics(ComponentContext componentContext,
                                            TimeChart rootChart,
                                            List<MetricsData> dataList,
                                            String groupingParam)
    {
        AllMetricsData allMetrics = new AllMetricsData();
        allMetrics.chartType = rootChart.getEffectiveChartType();
        allMetrics.metricData = dataList;

        // The steps run in a fixed order: styles first, then unit group names created per entry
        // and collated, then unique parents, the multi-parent decision and unique metrics, because
        // determineGrouping reads those collated counts.
        determineStyles(rootChart, dataList);

        ChartMetaData md = rootChart.getMetaData();
        Map<DataObject, DataObject> unitConversionMap = md.getUnitConversionMap();

        createUniqueUnitGroupNames(componentContext, dataList);
        collateUniqueUnitGroupNames(allMetrics);
        collateUniqueMetricParents(allMetrics);
        determineMultiParent(rootChart, allMetrics);
        collateUniqueMetrics(allMetrics);

        String grouping = groupingParam;
        if (grouping == null || grouping.equals("default")) {
            grouping = determineGrouping(allMetrics);
        }
        allMetrics.grouping = grouping;

        // Preparation, axis scaling and unit conversion all use the resolved grouping. Units are
        // converted for the metric data and for the dataset entries held in dsMap, using the chart
        // metadata's conversion map.
        prepareForUpdateFromMetrics(rootChart, allMetrics, allMetrics.grouping, componentContext);
        scaleAxisUnits(allMetrics, rootChart, unitConversionMap, componentContext, grouping);
        convertUnits(componentContext, allMetrics.metricData, dsMap.values(), unitConversionMap);
        cleanupUnitRelatedData(componentContext, rootChart, allMetrics.metricData);

        return allMetrics;
    }

    @Override
    protected void updateFromMetrics(ComponentContext componentContext,
            TimeChart rootChart,
            ConfigDataObject dataObject,
            ConfigDataObject parentDataObject,
            AllMetricsData data,
            String grouping)
    {
        List<ChartDataView> dataViews = data.dataViews;
        // Envelopes, intentionally blank data and thresholds are unset on the chart before the
        // views are populated again.
        rootChart.unsetEnvelopes();
        rootChart.unsetIntentionallyBlankData();
        rootChart.unsetThresholds();

        int numDataViews = dataViews.size();
        for (int dvi = 0; dvi < numDataViews; dvi++) {
            populateDataView(componentContext, data, dataViews, dvi, grouping, rootChart);
        }

        // The default Y axis is cleaned up only once every data view has been populated.
        cleanupDefaultYAxis(rootChart);

    }

    /**
     * Chooses "unit" only when there are two or more unit groups and the chart type is not bar,
     * stacking-bar or stacking-area. Otherwise one unique parent gives "parent", else one unique
     * metric gives "metric", else "flat". For example, two unit groups on a bar chart with three
     * parents and one metric give "metric".
     */
    @Override
    protected String determineGrouping(AllMetricsData data)
    {
        String grouping = null;
        if (data.uniqueUnitGroupNames == null || data.uniqueUnitGroupNames.size() <= 1 || "bar".equals(data.chartType) || "stacking-bar".equals(data.chartType) || "stacking-area".equals(data.chartType)) {
            if (data.uniqueMetricParents != null && data.uniqueMetricParents.size() == 1) {
                grouping = "parent";
            } else {
                if (data.uniqueMetrics != null && data.uniqueMetrics.size() == 1) {
                    grouping = "metric";
                } else {
                    grouping = "flat";
                }
            }
        } else {
            grouping = "unit";
        }
        return grouping;
    }

    @Override
    protected boolean isMultiParent()
    {
        return false;
    }

    @Override
    protected String determineGroupingForMetricParents(MetricsData thisData)
    {
        return "parent";
    }

}

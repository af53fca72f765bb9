package com.raldaro.wcf.components.chart.properties.timeplot;

import com.raldaro.wcf.components.chart.metadata.DataIndexMetaData;
import com.raldaro.wcf.components.chart.properties.DataStyle;
import com.raldaro.wcf.components.chart.properties.TimeChart;
import com.raldaro.wcf.components.chart.util.DataBounds;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.jclass.chart.JCMarker;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * What one data view of a time chart is built from: its series (metric, unit, style, label,
 * metadata, markers) in series order, its envelopes and thresholds, bounds and y axis. The
 * subclasses pick the series out of the collated metric data; a DataPointCreator turns them into
 * points.
 */
public abstract class DatasetData
{
    public MetricLookupProperties metricLookup;
    public String dvLabel;
    public DataBounds bounds = new DataBounds();
    public YAxisProperties yProps = new YAxisProperties();
    public int numSeries;
    public Date dataTimeMin;
    public Date dataTimeMax;
    /** The time spans without data, each {start, end}; null when they are not shown. */
    public List<Date[]> noDataZones;
    /** Whether each series' first and last values are carried to the ends of the time range. */
    public boolean showDataAtStartEndTimes;

    public final List<DataObject> seriesMetrics = new ArrayList<DataObject>();
    public final List<DataObject> originalUnits = new ArrayList<DataObject>();
    /** The unit each series is drawn in. */
    public final List<DataObject> seriesUnits = new ArrayList<DataObject>();
    public final List<String> metricProperties = new ArrayList<String>();
    public final List<DataIndexMetaData> seriesMetaData = new ArrayList<DataIndexMetaData>();
    public final List<List<JCMarker>> seriesMarkers = new ArrayList<List<JCMarker>>();
    public final List<DataStyle> seriesStyles = new ArrayList<DataStyle>();
    public final List<DataStyle> seriesHoleStyles = new ArrayList<DataStyle>();
    public final List<String> seriesLabels = new ArrayList<String>();
    public final List<EnvelopeInfo> envelopes = new ArrayList<EnvelopeInfo>();
    public final List<ThresholdInfo> thresholds = new ArrayList<ThresholdInfo>();

    public abstract void determineMetricLookupProperties(MetricDataUpdate.AllMetricsData data, int dvi);

    public abstract void extractMetricsFromMetricData(ComponentContext componentContext,
                                                      MetricDataUpdate.AllMetricsData data,
                                                      int dvi,
                                                      TimeChart rootChart);

    public abstract void extractRemainingDataFromMetricData(ComponentContext componentContext,
                                                            MetricDataUpdate.AllMetricsData data,
                                                            int dvi,
                                                            TimeChart rootChart);

    protected abstract String constructDVLabel(ComponentContext componentContext,
                                               TimeChart rootChart,
                                               MetricDataUpdate.AllMetricsData data,
                                               int metricDataIndex,
                                               int metricIndex,
                                               int metricParentIndex);

    protected void setMetricLookupUnitGroupFromUnit(DataObject unit)
    {
        metricLookup.unitGroup = unit;
    }

    /**
     * The configured legend label of the series (metric metricParentIndex of binding metricIndex),
     * counted over the bindings of the metric data; null when none is configured.
     */
    protected String constructSeriesLabel(ComponentContext componentContext,
                                          MetricDataUpdate.AllMetricsData data,
                                          int metricDataIndex,
                                          int metricIndex,
                                          int metricParentIndex)
    {
        MetricDataUpdate.MetricsData mData = data.metricData.get(metricDataIndex);
        if (mData.legendLabels == null) {
            return null;
        }
        int position = metricParentIndex;
        for (int j = 0; j < metricIndex; j++) {
            List<DataObject> inner = mData.metrics.get(j);
            position += inner == null ? 0 : inner.size();
        }
        return position < mData.legendLabels.size() ? mData.legendLabels.get(position) : null;
    }

    /**
     * The label of the metric, led by its parent's label when the chart shows metrics of several
     * parents, and followed by the metric value shown when it is not the default one.
     */
    protected String constructCombinedSeriesLabel(ComponentContext componentContext,
                                                  MetricDataUpdate.AllMetricsData data,
                                                  String propertyName,
                                                  int metricDataIndex,
                                                  int metricIndex,
                                                  int metricParentIndex)
    {
        MetricDataUpdate.MetricsData mData = data.metricData.get(metricDataIndex);
        DataObject metric = mData.metrics.get(metricIndex).get(metricParentIndex);
        if (metric == null) {
            return mData.label != null ? mData.label : "";
        }
        String label = metric.getLabel(componentContext.getUserLocale(), null);
        if (data.uniqueMetricParents != null && data.uniqueMetricParents.size() > 1) {
            DataObject parent = metric.getContainer();
            if (parent != null) {
                label = parent.getLabel(componentContext.getUserLocale(), null) + " - " + label;
            }
        }
        String metricProperty = mData.metricProperties.get(metricIndex);
        if (metricProperty != null && !"average".equals(metricProperty)) {
            label = label + " (" + metricProperty + ")";
        }
        return label;
    }
}

/*
 * Builds the data behind a time plot's data view and writes results back into the DatasetData that
 * later steps read: the earliest and latest data times, the series count, the trimmed no-data
 * zones, and each series' unconverted values. The envelope method works on the series already held
 * by a data view, such as those createDataPoints sets, and draws flat bands from their statistics.
 * The threshold and stacking-max hooks return null here.
 */
package com.raldaro.wcf.components.chart.properties.timeplot;

import com.raldaro.wcf.components.chart.metadata.DataIndexMetaData;
import com.raldaro.wcf.components.chart.properties.DataStyle;
import com.raldaro.wcf.components.chart.properties.DataTime;
import com.raldaro.wcf.components.chart.properties.TimeChart;
import com.raldaro.wcf.components.chart.properties.UpdateUtils;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.renderer.UnitRenderer;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.jclass.chart.ChartDataView;
import com.raldaro.wcf.jclass.chart.JCAxis;
import com.raldaro.wcf.jclass.chart.data.JCDefaultDataSource;
import com.raldaro.wcf.jclass.chart.JCEnvelope;
import com.raldaro.wcf.jclass.chart.JCFillStyle;
import com.raldaro.wcf.jclass.chart.JCThreshold;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Turns the series of a DatasetData into the points of a time plot's data view: one point per
 * history slice of each metric, in the series' unit, at the slice's start, middle or end. Missing
 * values are holes (Double.MAX_VALUE). Subclasses build other kinds of charts (TimeBarPointCreator).
 */
public class DataPointCreator
{
    /**
     * The per-metric lists of dsData are read in parallel by metric index: seriesMetrics,
     * originalUnits, seriesUnits, metricProperties, seriesLabels and seriesMetaData each need an
     * entry for every metric. seriesStyles may be shorter.
     */
    public void createDataPoints(ComponentContext componentContext,
                                 DatasetData dsData,
                                 TimeChart rootChart,
                                 ChartDataView targetDV,
                                 ChartDataView selectedDV,
                                 DataObject selectedMetric,
                                 Date baseDate)
    {
        SpecificTimeRange chartRange = rootChart.getSpecificTimeRange();
        JCAxis xAxis = targetDV.getXAxis();
        // X values are offsets from this time base, so it is set before any dateToValue call. The
        // base is baseDate when one is given, else the chart range's start.
        xAxis.setTimeBase(baseDate != null ? baseDate : chartRange.getStart());
        int numMetrics = dsData.seriesMetrics.size();
        double[][] xs = new double[numMetrics][];
        double[][] ys = new double[numMetrics][];
        String[] labels = new String[numMetrics];
        for (int i = 0; i < numMetrics; i++) {
            DataObject metric = dsData.seriesMetrics.get(i);
            // Each metric gets its own converter from its original unit to the unit its series is
            // shown in.
            UnitRenderer unitConverter = new UnitRenderer();
            unitConverter.setUnit(dsData.originalUnits.get(i));
            unitConverter.setDesiredUnit(dsData.seriesUnits.get(i));
            // A null metric or null history gives no points, and the metric then gets a single
            // hole below.
            List<?> history = metric == null ? null : (List<?>) metric.get("history", chartRange);
            List<Double> x = new ArrayList<Double>();
            List<Double> y = new ArrayList<Double>();
            List<Double> unconverted = new ArrayList<Double>();
            if (history != null) {
                for (Object item : history) {
                    if (item == null) {
                        continue;
                    }
                    DataObject histItem = (DataObject) item;
                    Date start = (Date) histItem.get("startTime", chartRange);
                    Date end = (Date) histItem.get("endTime", chartRange);
                    // Any data time other than start or end means the slice's middle. A slice from
                    // 10:00 to 10:30 is drawn at 10:15.
                    Date time = rootChart.getDataTime() == DataTime.start ? start
                        : rootChart.getDataTime() == DataTime.end ? end
                        : new Date(start.getTime() + (end.getTime() - start.getTime()) / 2);
                    // A missing value comes back as the default Double.MAX_VALUE, which marks a
                    // hole.
                    double raw = UpdateUtils.getNumericMetricValue(componentContext, histItem, dsData.metricProperties.get(i), Double.MAX_VALUE, null, rootChart.isIgnoreZeroSamples(), chartRange);
                    double value = UpdateUtils.getNumericAsDouble(componentContext, raw, unitConverter);
                    // Only a slice with a value clears its span, from the slice start to its drawn
                    // time, out of the no-data zones.
                    if (value != Double.MAX_VALUE && dsData.noDataZones != null) {
                        removeTimeSliceFromNoDataZones(dsData.noDataZones, start, time);
                    }
                    x.add(xAxis.dateToValue(time));
                    y.add(value);
                    unconverted.add(raw);
                    // The earliest and latest data times span all metrics. They are never reset
                    // here, so they also widen any values dsData already held.
                    if (dsData.dataTimeMin == null || time.before(dsData.dataTimeMin)) {
                        dsData.dataTimeMin = time;
                    }
                    if (dsData.dataTimeMax == null || time.after(dsData.dataTimeMax)) {
                        dsData.dataTimeMax = time;
                    }
                }
            }
            // Stretches the first and last values flat to the range edges. Points at 10:15 (5) and
            // 10:45 (7) in a 10:00 to 11:00 range become 10:00 5, 10:15 5, 10:45 7 and 11:00 7,
            // and the unconverted list is padded the same way.
            if (dsData.showDataAtStartEndTimes && !x.isEmpty()) {
                x.add(0, xAxis.dateToValue(chartRange.getStart()));
                y.add(0, y.get(0));
                unconverted.add(0, unconverted.get(0));
                x.add(xAxis.dateToValue(chartRange.getEnd()));
                y.add(y.get(y.size() - 1));
                unconverted.add(unconverted.get(unconverted.size() - 1));
            }
            if (x.isEmpty()) {
                // A metric without data still has its series, as one hole at the range start.
                x.add(xAxis.dateToValue(chartRange.getStart()));
                y.add(Double.MAX_VALUE);
                unconverted.add(Double.MAX_VALUE);
            }
            xs[i] = toArray(x);
            ys[i] = toArray(y);
            labels[i] = dsData.seriesLabels.get(i);
            DataIndexMetaData meta = dsData.seriesMetaData.get(i);
            if (meta != null) {
                // The unconverted values line up one for one with the series points, padding and
                // holes included.
                meta.unconvertedDataValues = unconverted.toArray(new Double[unconverted.size()]);
            }
        }
        // The series follow metric order, one per metric, and the series count is read back from
        // the view.
        targetDV.setDataSource(new JCDefaultDataSource(xs, ys, null, labels, dsData.dvLabel));
        dsData.numSeries = targetDV.getNumSeries();

        // Only bounds that are not absolute become data hints for the y axis here; absolute bounds
        // are not applied.
        if (dsData.bounds != null && dsData.bounds.getUpper() != null && !dsData.bounds.isUpperAbsolute()) {
            targetDV.setYAxisDataMaxHint(dsData.bounds.getUpper());
        }
        if (dsData.bounds != null && dsData.bounds.getLower() != null && !dsData.bounds.isLowerAbsolute()) {
            targetDV.setYAxisDataMinHint(dsData.bounds.getLower());
        }
        // Series k is matched to metric k. A hidden metric's series keeps its data but is drawn
        // neither in the plot nor in the legend.
        for (int k = 0; k < dsData.numSeries; k++) {
            if (rootChart.isMetricHidden(dsData.seriesMetrics.get(k))) {
                targetDV.getSeries(k).setVisible(false);
                targetDV.getSeries(k).setVisibleInLegend(false);
            }
            // A missing or null style leaves the view's own chart style for that series.
            DataStyle style = k < dsData.seriesStyles.size() ? dsData.seriesStyles.get(k) : null;
            if (style != null) {
                style.updateChartStyle(targetDV.getChartStyle(k), rootChart);
            }
        }
    }

    /**
     * One band per envelope around its series: the mean of the series' values plus and minus
     * the multiplier times their standard deviation ("stddev"), or their lowest to highest value
     * ("min-max").
     */
    public List<JCEnvelope> createEnvelopeDataPoints(ComponentContext componentContext, DatasetData dsData, TimeChart rootChart, ChartDataView relatedDV)
    {
        List<JCEnvelope> result = new ArrayList<JCEnvelope>();
        for (EnvelopeInfo envelope : dsData.envelopes) {
            // An envelope whose series index is outside the view's series is skipped.
            int index = envelope.getRelatedSeriesIndex();
            if (index < 0 || index >= relatedDV.getNumSeries()) {
                continue;
            }
            double[] x = relatedDV.getSeries(index).getXArrayCopy();
            double[] y = relatedDV.getSeries(index).getYArrayCopy();
            double sum = 0, sumSquares = 0, min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
            int n = 0;
            for (double v : y) {
                // Holes are left out of every statistic.
                if (v != Double.MAX_VALUE) {
                    sum += v;
                    sumSquares += v * v;
                    min = Math.min(min, v);
                    max = Math.max(max, v);
                    n++;
                }
            }
            // A series made only of holes gets no band.
            if (n == 0) {
                continue;
            }
            double mean = sum / n;
            // The population standard deviation is worked out as the square root of (mean of
            // squares minus squared mean), clamped at 0 against rounding. Values 2, 4 and 6 give
            // mean 4 and deviation about 1.63, so multiplier 2 makes a band from about 0.73 to
            // 7.27. With "min-max" the band is 2 to 6. Any range other than "min-max" uses the
            // deviation.
            double spread = envelope.getMultiplier() * Math.sqrt(Math.max(0, sumSquares / n - mean * mean));
            double lower = "min-max".equals(envelope.getRange()) ? min : mean - spread;
            double upper = "min-max".equals(envelope.getRange()) ? max : mean + spread;
            // The band is flat and shares the series' x values.
            double[] lowers = new double[x.length];
            double[] uppers = new double[x.length];
            Arrays.fill(lowers, lower);
            Arrays.fill(uppers, upper);
            Color color = relatedDV.getChartStyle(index).getLineColor();
            JCFillStyle fill = new JCFillStyle();
            // The fill is the series' line colour at alpha 64 of 255.
            fill.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 64));
            // The band's label is the configured label's text, else the range name.
            Object label = envelope.getLabelConfig();
            result.add(new JCEnvelope(label == null ? envelope.getRange() : label.toString(), x, lowers, uppers, fill));
        }
        return result;
    }

    /** No threshold bands of their own are drawn for metric series. */
    public List<JCThreshold> createThresholdDataPoints(ComponentContext componentContext, DatasetData dsData, TimeChart rootChart, ChartDataView relatedDV)
    {
        return null;
    }

    /** The highest total of the stacked series at one time, for stacking chart types; else null. */
    public Double determineDataSetStackingMax(@NotNull ComponentContext componentContext, DatasetData dsData, TimeChart rootChart, DataObject destUnit)
    {
        return null;
    }

    /**
     * Cuts the span from a slice's start to the time its value is drawn at out of the no-data
     * zones, splitting a zone the span lies inside.
     */
    protected void removeTimeSliceFromNoDataZones(List<Date[]> noDataZones, Date start, Date end)
    {
        // Zones are from-to pairs. A zone from 10:00 to 11:00 with the span 10:15 to 10:30 becomes
        // 10:00 to 10:15 and 10:30 to 11:00, and a zone lying wholly inside the span is dropped.
        List<Date[]> result = new ArrayList<Date[]>();
        for (Date[] zone : noDataZones) {
            // A span that only touches a zone at its edge counts as no overlap, so the zone stays
            // whole.
            if (!end.after(zone[0]) || !start.before(zone[1])) {
                result.add(zone);
                continue;
            }
            if (zone[0].before(start)) {
                result.add(new Date[] {zone[0], start});
            }
            if (end.before(zone[1])) {
                result.add(new Date[] {end, zone[1]});
            }
        }
        // The list is changed in place, so the caller's dsData.noDataZones sees the trimmed zones.
        noDataZones.clear();
        noDataZones.addAll(result);
    }

    private static double[] toArray(List<Double> values)
    {
        double[] result = new double[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = values.get(i);
        }
        return result;
    }
}

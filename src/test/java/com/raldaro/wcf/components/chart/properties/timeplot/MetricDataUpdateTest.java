/*
 * Runs metric data objects through SimpleMetricDataUpdate into a TimePlot and checks what the
 * chart ends up holding. Each test sets up a day-aligned time range in a MinimumComponentContext
 * and wraps its metrics in MetricDataBindingsUpdate objects inside a MetricsData. It then calls
 * fillInMetrics, collateMetrics and updateFromMetrics in that order, adding setupNoDataZones
 * before and addNoDataThreshold after the last call when gaps are to be shaded. The checks read
 * back series values, per-series metadata, legend items, thresholds and envelopes.
 */
package com.raldaro.wcf.components.chart.properties.timeplot;

import com.raldaro.wcf.components.chart.TimePlot;
import com.raldaro.wcf.components.chart.metadata.DataIndexMetaData;
import com.raldaro.wcf.core.TestHome;
import com.raldaro.wcf.core.timerange.CalendarAlignedTimeRange;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.data.wcfdo.WritableDataObject;
import com.raldaro.wcf.datasupport.wcfdo.SimpleWritableDataObject;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.datasupport.wcfdo.XmlTypeLoader;
import com.raldaro.wcf.jclass.chart.ChartDataView;
import com.raldaro.wcf.jclass.chart.JCAxis;
import com.raldaro.wcf.jclass.chart.JCEnvelope;
import com.raldaro.wcf.jclass.chart.JCThreshold;
import com.raldaro.wcf.jclass.util.legend.JCLegendItem;
import com.raldaro.wcf.portal.util.MinimumComponentContext;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class MetricDataUpdateTest {

    @Test
    public void aTimePlotDrawsEachMetricsHistoryUnderItsName() throws Exception {
        // The test.chart namespace must be loaded before metric() runs, because metric() looks up
        // its Slice and Metric types in the registry by that namespace.
        TestHome.start();
        XmlTypeLoader.loadNamespace("test.chart", getClass().getClassLoader());
        MinimumComponentContext context = new MinimumComponentContext(new CalendarAlignedTimeRange(CalendarAlignedTimeRange.Unit.day, 0, 0));
        TimePlot chart = new TimePlot(null, false);
        chart.setSize(400, 300);
        // setTimeRange takes the range from the context, and getSpecificTimeRange then gives the
        // concrete start that every slice's times are offset from.
        chart.setTimeRange(context, null);
        // cpu gets the averages 10 and 20 and memory gets 5 and 7, each over the first and second
        // minute of the range.
        DataObject cpu = metric("cpu", chart.getSpecificTimeRange(), 10d, 20d);
        DataObject memory = metric("memory", chart.getSpecificTimeRange(), 5d, 7d);

        MetricDataBindingsUpdate bindings = new MetricDataBindingsUpdate();
        bindings.metrics = Arrays.asList(cpu, memory);
        MetricDataUpdate.MetricsData data = new MetricDataUpdate.MetricsData();
        data.bindings.add(bindings);
        SimpleMetricDataUpdate update = new SimpleMetricDataUpdate();
        update.fillInMetrics(context, chart, null, null, null, data);
        // collateMetrics is given a list holding the one MetricsData, and its result carries the
        // grouping that updateFromMetrics is then handed.
        MetricDataUpdate.AllMetricsData all = update.collateMetrics(context, chart, Collections.singletonList(data), "default");
        update.updateFromMetrics(context, chart, null, null, all, all.grouping);

        ChartDataView view = chart.getDataView(0);
        assertEquals(2, view.getNumSeries());
        // Series follow the order of bindings.metrics, so series 0 is cpu and series 1 is memory;
        // index 1 is each metric's second slice, with the values 20 and 7.
        assertEquals(20d, view.getSeries(0).getY(1), 0d);
        assertEquals(7d, view.getSeries(1).getY(1), 0d);
        List<DataIndexMetaData> series = chart.getMetaData().getSeriesDataIndexMap().get(view);
        // The metadata map keeps one DataIndexMetaData per series of the view, and entry 1 refers
        // to the memory data object itself.
        assertSame(memory, series.get(1).dataObject);

        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        // The legend items are read only after the chart has been recalculated and painted into an
        // image of its own 400 by 300 size.
        chart.recalc();
        chart.paint(image.getGraphics());
        List<Object> legend = new ArrayList<Object>();
        for (List<JCLegendItem> group : chart.getLegend().getLegendItems()) {
            for (JCLegendItem item : group) {
                legend.add(item.contents);
            }
        }
        // The text of each legend item, group by group, must be the metric names in binding order.
        assertEquals(Arrays.<Object>asList("cpu", "memory"), legend);
    }

    @Test
    public void theSpansWithoutValuesAreShadedOnTheTimeAxis() throws Exception {
        TestHome.start();
        XmlTypeLoader.loadNamespace("test.chart", getClass().getClassLoader());
        MinimumComponentContext context = new MinimumComponentContext(new CalendarAlignedTimeRange(CalendarAlignedTimeRange.Unit.day, 0, 0));
        TimePlot chart = new TimePlot(null, false);
        chart.setTimeRange(context, null);
        chart.setShowNoDataAreas(true);
        SpecificTimeRange range = chart.getSpecificTimeRange();
        // the second minute has no value
        DataObject cpu = metric("cpu", range, 10d, null, 30d);

        MetricDataBindingsUpdate bindings = new MetricDataBindingsUpdate();
        bindings.metrics = Collections.singletonList(cpu);
        MetricDataUpdate.MetricsData data = new MetricDataUpdate.MetricsData();
        data.bindings.add(bindings);
        SimpleMetricDataUpdate update = new SimpleMetricDataUpdate();
        update.fillInMetrics(context, chart, null, null, null, data);
        MetricDataUpdate.AllMetricsData all = update.collateMetrics(context, chart, Collections.singletonList(data), "default");
        // The no-data zones are set up from the collated data before the series are filled in, and
        // they are turned into thresholds only afterwards.
        update.setupNoDataZones(all, chart);
        update.updateFromMetrics(context, chart, null, null, all, all.grouping);
        update.addNoDataThreshold(chart, all.noDataZones);

        ChartDataView view = chart.getDataView(0);
        JCAxis xAxis = view.getXAxis();
        List<String> shaded = new ArrayList<String>();
        for (JCThreshold threshold : view.getThresholds()) {
            shaded.add(threshold.getStartValue() + "-" + threshold.getEndValue());
        }
        // Both lists are sorted so that the order in which the chart keeps its thresholds does not
        // matter.
        Collections.sort(shaded);
        // each value covers its minute up to the middle, where it is drawn
        List<String> expected = Arrays.asList(
            xAxis.dateToValue(seconds(range, 30)) + "-" + xAxis.dateToValue(seconds(range, 120)),
            xAxis.dateToValue(seconds(range, 150)) + "-" + xAxis.dateToValue(range.getEnd()));
        Collections.sort(expected);
        // Traced: 10 is drawn at 30 s, and the next value starts at 120 s, so 30 s to 120 s is
        // shaded; 30 is drawn at 150 s, and nothing follows, so 150 s to the range's end is shaded
        // too.
        assertEquals(expected, shaded);
    }

    /** Drawn on to the ends of the time range, each point's tooltip still reads the raw value of the point it repeats. */
    @Test
    public void thePointsAddedAtTheRangesEndsKeepTheirRawValues() throws Exception {
        TestHome.start();
        XmlTypeLoader.loadNamespace("test.chart", getClass().getClassLoader());
        MinimumComponentContext context = new MinimumComponentContext(new CalendarAlignedTimeRange(CalendarAlignedTimeRange.Unit.day, 0, 0));
        TimePlot chart = new TimePlot(null, false);
        chart.setTimeRange(context, null);
        DataObject cpu = metric("cpu", chart.getSpecificTimeRange(), 10d, 20d);

        MetricDataBindingsUpdate bindings = new MetricDataBindingsUpdate();
        bindings.metrics = Collections.singletonList(cpu);
        MetricDataUpdate.MetricsData data = new MetricDataUpdate.MetricsData();
        data.bindings.add(bindings);
        SimpleMetricDataUpdate update = new SimpleMetricDataUpdate();
        // With this flag set, the first and last values are also drawn at the range's start and
        // end.
        update.showDataAtStartEndTimes = true;
        update.fillInMetrics(context, chart, null, null, null, data);
        MetricDataUpdate.AllMetricsData all = update.collateMetrics(context, chart, Collections.singletonList(data), "default");
        update.updateFromMetrics(context, chart, null, null, all, all.grouping);

        ChartDataView view = chart.getDataView(0);
        DataIndexMetaData series = chart.getMetaData().getSeriesDataIndexMap().get(view).get(0);
        // The raw values of cpu's two slices, 10 and 20, each appear twice: once for the point
        // added at the range's end next to it and once for the slice itself.
        assertEquals(Arrays.asList(10d, 10d, 20d, 20d), Arrays.asList(series.unconvertedDataValues));
    }

    /** An envelope of the second binding's metric bands that metric's values, and its series names its own parent. */
    @Test
    public void anEnvelopeOfALaterBindingBandsItsOwnMetric() throws Exception {
        TestHome.start();
        XmlTypeLoader.loadNamespace("test.chart", getClass().getClassLoader());
        MinimumComponentContext context = new MinimumComponentContext(new CalendarAlignedTimeRange(CalendarAlignedTimeRange.Unit.day, 0, 0));
        TimePlot chart = new TimePlot(null, false);
        chart.setTimeRange(context, null);
        MetricDataBindingsUpdate first = new MetricDataBindingsUpdate();
        first.metrics = Collections.singletonList(metric("cpu", chart.getSpecificTimeRange(), 10d, 20d));
        MetricDataBindingsUpdate second = new MetricDataBindingsUpdate();
        second.metrics = Collections.singletonList(metric("memory", chart.getSpecificTimeRange(), 5d, 7d));
        EnvelopeInfo envelope = new EnvelopeInfo();
        // The min-max envelope is attached only to the second binding, which holds memory.
        envelope.setRange("min-max");
        second.envelopes = Collections.singletonList(envelope);
        // These metrics have no history slices and serve only as parents; metricParents lists
        // system1 and then system2.
        DataObject system1 = metric("system1", chart.getSpecificTimeRange());
        DataObject system2 = metric("system2", chart.getSpecificTimeRange());
        MetricDataUpdate.MetricsData data = new MetricDataUpdate.MetricsData();
        data.bindings.add(first);
        data.bindings.add(second);
        data.metricParents.addAll(Arrays.asList(system1, system2));
        SimpleMetricDataUpdate update = new SimpleMetricDataUpdate();
        update.fillInMetrics(context, chart, null, null, null, data);
        MetricDataUpdate.AllMetricsData all = update.collateMetrics(context, chart, Collections.singletonList(data), "default");
        update.updateFromMetrics(context, chart, null, null, all, all.grouping);

        JCEnvelope band = chart.getEnvelopes().get(0);
        // The band's first lower and upper values must match memory's averages, 5 and 7, not cpu's
        // 10 and 20.
        assertEquals(5d, band.getLowerValues()[0], 0d);
        assertEquals(7d, band.getUpperValues()[0], 0d);
        // The band must relate to series index 1, the memory series from the second binding.
        assertEquals(1, chart.lookupRelatedDVForEnvelope(band).getSeriesIndex());
        // Series 1 (memory) must carry the second parent, system2, as its data parent.
        assertSame(system2, chart.getMetaData().getSeriesDataIndexMap().get(chart.getDataView(0)).get(1).dataParent);
    }

    private static Date seconds(SpecificTimeRange range, int seconds) {
        // Offsets from the range's start in whole seconds; for example, seconds(range, 90) is the
        // start plus 90000 ms.
        return new Date(range.getStart().getTime() + seconds * 1000L);
    }

    private static DataObject metric(String name, SpecificTimeRange range, Double... values) {
        // Slice i runs from 60·i to 60·(i+1) seconds after the start and holds values[i] as its
        // average, even when that value is null; with no values, the metric's history is an empty
        // list.
        Type sliceType = TypeRegistry.getType("test.chart", "Slice");
        List<DataObject> history = new ArrayList<DataObject>();
        for (int i = 0; i < values.length; i++) {
            WritableDataObject slice = new SimpleWritableDataObject(sliceType);
            slice.set("startTime", seconds(range, 60 * i));
            slice.set("endTime", seconds(range, 60 * (i + 1)));
            slice.set("average", values[i]);
            history.add(slice);
        }
        WritableDataObject metric = new SimpleWritableDataObject(TypeRegistry.getType("test.chart", "Metric"));
        metric.set("name", name);
        metric.set("history", history);
        return metric;
    }
}

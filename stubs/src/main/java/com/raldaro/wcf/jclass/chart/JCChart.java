// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): a chart component: header, footer, legend and a chart area
// that draws the data views; it takes its data as data views, data sources or a data model.
package com.raldaro.wcf.jclass.chart;

import com.raldaro.wcf.jclass.chart.model.BasicDataSet;
import com.raldaro.wcf.jclass.chart.model.DataIterator;
import com.raldaro.wcf.jclass.chart.model.DataPoint;
import com.raldaro.wcf.jclass.chart.model.DataPointException;
import com.raldaro.wcf.jclass.chart.model.SeriesDataSet;
import com.raldaro.wcf.jclass.chart.model.impl.DefaultDataModel;
import com.raldaro.wcf.jclass.util.ImageMapInfo;
import com.raldaro.wcf.jclass.util.label.JCLabel;
import com.raldaro.wcf.jclass.util.legend.JCLegend;
import com.raldaro.wcf.jclass.util.legend.JCLegendItem;
import com.raldaro.wcf.jclass.util.legend.LegendComponentLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import javax.swing.JComponent;
import javax.swing.SwingConstants;

public class JCChart extends JComponent {
    private final JCChartArea chartArea;
    private final JCLabel header = new JCLabel();
    private final JCLabel footer = new JCLabel();
    private final JCLegend legend = new JCLegend();
    private final JCChartLabelManager chartLabelManager = new JCChartLabelManager(this);
    private List<ChartDataView> dataViews = new ArrayList<ChartDataView>();
    private final Map<Component, Rectangle> layoutHints = new HashMap<Component, Rectangle>();
    private ImageMapInfo imageMapInfo;
    private int antiAliasing;

    public JCChart() {
        setLayout(new LegendComponentLayout());
        setFont(new Font("SansSerif", Font.PLAIN, 11));
        setBackground(Color.white);
        setForeground(Color.black);
        chartArea = new JCChartArea(this);
        header.setHorizontalAlignment(SwingConstants.CENTER);
        footer.setHorizontalAlignment(SwingConstants.CENTER);
        header.setVisible(false);
        footer.setVisible(false);
        addRegion(header, "North");
        addRegion(footer, "South");
        addRegion(legend, "East");
        addRegion(chartArea, "Center");
        setPreferredSize(new Dimension(400, 300));
        ChartDataView view = new ChartDataView();
        view.setParent(this);
        dataViews.add(view);
    }

    private void addRegion(JComponent c, String region) {
        c.putClientProperty(LegendComponentLayout.REGION, region);
        add(c);
    }

    public JCChartArea getChartArea() { return chartArea; }
    public JComponent getHeader() { return header; }
    public JComponent getFooter() { return footer; }
    public JCLegend getLegend() { return legend; }
    public JCChartLabelManager getChartLabelManager() { return chartLabelManager; }
    public ImageMapInfo getImageMapInfo() { return imageMapInfo; }
    public void setImageMapInfo(ImageMapInfo info) { imageMapInfo = info; }
    public int getAntiAliasing() { return antiAliasing; }
    public void setAntiAliasing(int antiAliasing) { this.antiAliasing = antiAliasing; }

    /** Hints for the place of a region; the plain layout here keeps its own places. */
    public void setLayoutHints(Component component, Rectangle hints) {
        layoutHints.put(component, hints);
    }

    public List<ChartDataView> getDataView() { return dataViews; }

    public void setDataView(List<ChartDataView> views) {
        dataViews = views == null ? new ArrayList<ChartDataView>() : views;
        for (ChartDataView view : dataViews) {
            view.setParent(this);
        }
    }

    /** The data view at the index, added (with the chart's first axes) when there is none yet. */
    public ChartDataView getDataView(int i) {
        while (dataViews.size() <= i) {
            addDataView(dataViews.size());
        }
        return dataViews.get(i);
    }

    public ChartDataView addDataView(int i) {
        ChartDataView view = new ChartDataView();
        view.setParent(this);
        dataViews.add(Math.min(i, dataViews.size()), view);
        return view;
    }

    public int getNumData() { return dataViews.size(); }

    /**
     * Turns each data set into the data view at its index: the x values of all points in
     * order, and one series for each series id, with a hole where a series has no point.
     * Dates become seconds from the x axis' time base (the earliest date when none is set).
     * A view that had no series yet takes the data set's chart type.
     */
    public void setDataModel(DefaultDataModel model) throws DataPointException {
        List<BasicDataSet> sets = model.getDataSets();
        for (int d = 0; d < sets.size(); d++) {
            BasicDataSet set = sets.get(d);
            ChartDataView view = getDataView(d);
            boolean fresh = view.getNumSeries() == 0;
            List<DataPoint> points = new ArrayList<DataPoint>();
            DataIterator it = set.getDataIterator();
            while (it != null && it.hasMoreDataPoints()) {
                DataPoint p = it.getNextDataPoint();
                if (p != null) {
                    points.add(p);
                }
            }
            JCAxis xAxis = view.getXAxis();
            Date earliest = null;
            for (DataPoint p : points) {
                if (p.getXValue() instanceof Date && (earliest == null || ((Date) p.getXValue()).before(earliest))) {
                    earliest = (Date) p.getXValue();
                }
            }
            if (earliest != null && !xAxis.hasTimeBase()) {
                xAxis.setTimeBase(earliest);
            }
            TreeSet<Double> xs = new TreeSet<Double>();
            Map<Object, Map<Double, Double>> bySeries = new LinkedHashMap<Object, Map<Double, Double>>();
            Map<Object, String> labels = new HashMap<Object, String>();
            for (DataPoint p : points) {
                double x = toDouble(p.getXValue(), xAxis);
                Number hole = set.getHoleValue();
                double y = p.getYValue() == null ? (hole == null ? Double.MAX_VALUE : hole.doubleValue()) : toDouble(p.getYValue(), xAxis);
                xs.add(x);
                Object id = p.getSeriesId();
                Map<Double, Double> values = bySeries.get(id);
                if (values == null) {
                    values = new HashMap<Double, Double>();
                    bySeries.put(id, values);
                }
                values.put(x, y);
                String label = p.getSeriesLabel();
                if (label == null && set instanceof SeriesDataSet) {
                    label = ((SeriesDataSet) set).getSeriesLabel(id);
                }
                labels.put(id, label);
            }
            double[] xArray = new double[xs.size()];
            int k = 0;
            for (Double x : xs) {
                xArray[k++] = x;
            }
            int s = 0;
            for (Map.Entry<Object, Map<Double, Double>> e : bySeries.entrySet()) {
                double[] yArray = new double[xArray.length];
                for (int i = 0; i < xArray.length; i++) {
                    Double y = e.getValue().get(xArray[i]);
                    yArray[i] = y == null ? Double.MAX_VALUE : y;
                }
                view.setSeriesData(s++, xArray.clone(), yArray, labels.get(e.getKey()));
            }
            view.trimSeries(s);
            if (set.getName() != null) {
                view.setName(set.getName());
            }
            if (fresh && set.getChartType() >= 0) {
                view.setChartType(set.getChartType());
            }
        }
    }

    private static double toDouble(Object value, JCAxis axis) throws DataPointException {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Date) {
            return axis.dateToValue((Date) value);
        }
        throw new DataPointException("Not a number or date: " + value);
    }

    /** Lays the chart out anew at the next paint. */
    public void recalc() {
        chartArea.recalc();
        updateLegend();
        invalidate();
    }

    /** The legend's entries: a group for each data view shown in it, and one for thresholds and markers. */
    protected void updateLegend() {
        List<List<JCLegendItem>> groups = new ArrayList<List<JCLegendItem>>();
        List<JCLegendItem> extras = new ArrayList<JCLegendItem>();
        for (ChartDataView view : dataViews) {
            if (!view.getVisibleInLegend()) {
                continue;
            }
            List<JCLegendItem> group = new ArrayList<JCLegendItem>();
            if (view.getChartType() == ChartDataView.TIMELINE) {
                for (TimeLineState state : view.getTimeLineStates()) {
                    if (state.isVisibleInLegend() && state.getChartStyle() != null) {
                        group.add(item(state.getLabel(), new JCDataIndex(view, null, -1, -1), state.getChartStyle(), true));
                    }
                }
            } else {
                boolean filled = view.getChartType() != ChartDataView.PLOT;
                for (int i = 0; i < view.getNumSeries(); i++) {
                    ChartDataViewSeries s = view.getSeries(i);
                    if (!s.getVisibleInLegend()) {
                        continue;
                    }
                    group.add(item(s.getLabel(), new JCDataIndex(view, s, i, -1), s.getStyle(), filled));
                }
            }
            for (JCThreshold t : view.getThresholds()) {
                if (t.isVisibleInLegend()) {
                    JCLegendItem it = new JCLegendItem();
                    it.contents = t.getLabel();
                    it.itemInfo = t;
                    it.fillStyle = t.getFillStyle();
                    extras.add(it);
                }
            }
            for (JCMarker m : view.getMarkers()) {
                if (m.getLabel() != null) {
                    JCLegendItem it = new JCLegendItem();
                    it.contents = m.getLabel();
                    it.itemInfo = m;
                    it.lineStyle = m.getLineStyle();
                    extras.add(it);
                }
            }
            for (JCEnvelope e : view.getEnvelopes()) {
                if (e.getLabel() != null) {
                    JCLegendItem it = new JCLegendItem();
                    it.contents = e.getLabel();
                    it.itemInfo = e;
                    it.fillStyle = e.getFillStyle();
                    extras.add(it);
                }
            }
            if (!group.isEmpty()) {
                groups.add(group);
            }
        }
        if (!extras.isEmpty()) {
            groups.add(extras);
        }
        legend.setLegendItems(groups);
    }

    private static JCLegendItem item(String label, Object info, JCChartStyle style, boolean filled) {
        JCLegendItem it = new JCLegendItem();
        it.contents = label == null ? "" : label;
        it.itemInfo = info;
        if (style != null) {
            if (filled) {
                it.fillStyle = style.getFillStyle();
            } else {
                it.lineStyle = style.getLineStyle();
                it.symbolStyle = style.getSymbolStyle();
            }
        }
        return it;
    }

    /** Lays the chart out and fits its axes to the data, so that data maps to pixels before a paint. */
    @Override
    public void doLayout() {
        updateLegend();
        super.doLayout();
        chartArea.recalc();
    }

    @Override
    public void paint(Graphics g) {
        doLayout();
        super.paint(g);
        chartLabelManager.paintLabels(g);
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (isOpaque() && getBackground() != null) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    /**
     * What lies at a point of the chart: a chart label, a legend entry, a value label, a data
     * point within the distance, a threshold, or null.
     */
    public JCPickItem pickItem(Point p, Component component, int distance, int pickFocus) {
        for (JCChartLabel label : chartLabelManager.getChartLabels()) {
            if (label.getComponent() != null && label.getComponent().getBounds().contains(p)) {
                return new JCPickItem(chartArea, label);
            }
        }
        if (legend.isVisible() && legend.getBounds().contains(p)) {
            JCLegendItem item = legend.pick(p.x - legend.getX(), p.y - legend.getY());
            return item == null ? null : new JCPickItem(legend, item);
        }
        if (chartArea.getBounds().contains(p)) {
            Rectangle drawing = chartArea.getDrawingArea();
            Object item = chartArea.pick(p.x - chartArea.getX() - drawing.x, p.y - chartArea.getY() - drawing.y, distance);
            return item == null ? null : new JCPickItem(chartArea, item);
        }
        return null;
    }
}

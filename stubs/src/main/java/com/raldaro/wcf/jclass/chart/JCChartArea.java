// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): the area of a chart that holds the axes and the plot,
// and draws each data view plainly with Java2D: plot (lines), area, bar, stacked, pie and timeline charts.
package com.raldaro.wcf.jclass.chart;

import com.raldaro.wcf.jclass.util.style.JCFillStyle;
import com.raldaro.wcf.jclass.util.style.JCLineStyle;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JComponent;

public class JCChartArea extends JComponent {
    private final JCChart chart;
    private List<JCAxis> xAxes = new ArrayList<JCAxis>();
    private List<JCAxis> yAxes = new ArrayList<JCAxis>();
    private final PlotArea plotArea = new PlotArea();
    private boolean axisBoundingBox;
    private boolean fillOverAxisBoundingBox;
    /** The value labels drawn on the axes at the last paint, for picking. */
    final List<Object[]> valueLabels = new ArrayList<Object[]>();
    /** The pie slices drawn at the last paint with their data index, for picking. */
    private final List<Object[]> pieSlices = new ArrayList<Object[]>();
    /** The bars and areas drawn at the last paint with their data index (an area's point is the one nearest in x), for picking. */
    private final List<Object[]> filledItems = new ArrayList<Object[]>();

    public JCChartArea(JCChart chart) {
        this.chart = chart;
        xAxes.add(new JCAxis(this, false, 0));
        yAxes.add(new JCAxis(this, true, 0));
        setFont(new Font("SansSerif", Font.PLAIN, 10));
    }

    public JCChart getChart() { return chart; }
    public PlotArea getPlotArea() { return plotArea; }
    public List<JCAxis> getXAxes() { return xAxes; }
    public List<JCAxis> getYAxes() { return yAxes; }
    public void setXAxes(List<JCAxis> axes) { xAxes = axes; }
    public void setYAxes(List<JCAxis> axes) { yAxes = axes; }

    public JCAxis getXAxis(int i) {
        while (xAxes.size() <= i) {
            xAxes.add(new JCAxis(this, false, xAxes.size()));
        }
        return xAxes.get(i);
    }

    public JCAxis getYAxis(int i) {
        while (yAxes.size() <= i) {
            yAxes.add(new JCAxis(this, true, yAxes.size()));
        }
        return yAxes.get(i);
    }

    public void setXAxis(int i, JCAxis axis) { setAxis(xAxes, i, axis); }
    public void setYAxis(int i, JCAxis axis) { setAxis(yAxes, i, axis); }

    private static void setAxis(List<JCAxis> axes, int i, JCAxis axis) {
        if (i < axes.size()) {
            axes.set(i, axis);
        } else {
            axes.add(axis);
        }
    }

    public boolean getAxisBoundingBox() { return axisBoundingBox; }
    public void setAxisBoundingBox(boolean b) { axisBoundingBox = b; }
    public boolean getFillOverAxisBoundingBox() { return fillOverAxisBoundingBox; }
    public void setFillOverAxisBoundingBox(boolean b) { fillOverAxisBoundingBox = b; }

    /** Marks the area for a new layout at the next paint. */
    public void setChanged(boolean changed, int what) {
        if (changed) {
            recalc();
        }
    }

    /** The part of the chart area inside its border; axis pixels count from its corner. */
    public Rectangle getDrawingArea() {
        java.awt.Insets in = getInsets();
        return new Rectangle(in.left, in.top, Math.max(1, getWidth() - in.left - in.right), Math.max(1, getHeight() - in.top - in.bottom));
    }

    /** The plot rectangle, in the drawing area's pixels. */
    public Rectangle getPlotRect() {
        Rectangle d = getDrawingArea();
        return new Rectangle(plotArea.getLeft(), plotArea.getTop(),
                Math.max(1, d.width - plotArea.getLeft() - plotArea.getRight()),
                Math.max(1, d.height - plotArea.getTop() - plotArea.getBottom()));
    }

    private List<ChartDataView> views() {
        return chart == null ? new ArrayList<ChartDataView>() : chart.getDataView();
    }

    private boolean onlyPies() {
        List<ChartDataView> views = views();
        for (ChartDataView v : views) {
            if (v.getChartType() != ChartDataView.PIE) {
                return false;
            }
        }
        return !views.isEmpty();
    }

    private static boolean stacking(int type) {
        return type == ChartDataView.STACKING_BAR || type == ChartDataView.STACKING_AREA;
    }

    private static boolean bar(int type) {
        return type == ChartDataView.BAR || type == ChartDataView.STACKING_BAR;
    }

    static boolean isHole(double v) {
        return v == Double.MAX_VALUE || v == -Double.MAX_VALUE || Double.isNaN(v);
    }

    /** Fits the axes to the data and lays out the plot rectangle. */
    public void recalc() {
        for (JCAxis axis : xAxes) {
            fitAxis(axis, false);
        }
        for (JCAxis axis : yAxes) {
            fitAxis(axis, true);
        }
        FontMetrics fm = getFontMetrics(getFont());
        int leftNeed = 10;
        int rightNeed = 10;
        int yIndex = 0;
        for (JCAxis y : yAxes) {
            if (!y.isVisible()) {
                continue;
            }
            int w = 0;
            ChartDataView timeline = timelineOf(y);
            if (timeline != null) {
                for (int i = 0; i < timeline.getNumSeries(); i++) {
                    w = Math.max(w, fm.stringWidth(trackLabel(timeline, i)));
                }
            } else {
                double step = y.step();
                for (double v = y.getMin(); v <= y.getMax() + step / 2; v += step) {
                    w = Math.max(w, fm.stringWidth(y.format(v)));
                }
            }
            w = Math.min(w, y.getMaxAnnotationWidth()) + 8 + (hasTitle(y) ? fm.getHeight() + 2 : 0);
            if (yIndex++ == 0) {
                leftNeed = Math.max(leftNeed, w);
            } else {
                rightNeed += w;
            }
        }
        int bottomNeed = 10;
        for (JCAxis x : xAxes) {
            if (x.isVisible()) {
                bottomNeed = Math.max(bottomNeed, fm.getHeight() + 8 + (hasTitle(x) ? fm.getHeight() + 2 : 0));
            }
        }
        if (onlyPies()) {
            leftNeed = 10;
            rightNeed = 10;
            bottomNeed = 10;
        }
        plotArea.fitDefaults(leftNeed, bottomNeed, rightNeed);
        Rectangle plot = getPlotRect();
        Rectangle drawing = getDrawingArea();
        yIndex = 0;
        int rightEdge = plot.x + plot.width;
        for (JCAxis y : yAxes) {
            y.plotRect = plot;
            if (yIndex++ == 0) {
                y.bounds = new Rectangle(0, plot.y, plot.x, plot.height);
            } else {
                y.bounds = new Rectangle(rightEdge, plot.y, Math.max(0, drawing.width - rightEdge), plot.height);
            }
        }
        for (JCAxis x : xAxes) {
            x.plotRect = plot;
            x.bounds = new Rectangle(plot.x, plot.y + plot.height, plot.width, Math.max(0, drawing.height - plot.y - plot.height));
        }
        for (ChartDataView view : views()) {
            if (!xAxes.contains(view.getXAxis())) {
                fitAxis(view.getXAxis(), false);
                view.getXAxis().plotRect = plot;
            }
            if (!yAxes.contains(view.getYAxis())) {
                fitAxis(view.getYAxis(), true);
                view.getYAxis().plotRect = plot;
            }
        }
    }

    private static boolean hasTitle(JCAxis axis) {
        return axis.getTitle() != null && axis.getTitle().getText() != null && axis.getTitle().getText().length() > 0;
    }

    private void fitAxis(JCAxis axis, boolean vertical) {
        double lo = Double.MAX_VALUE;
        double hi = -Double.MAX_VALUE;
        boolean round = vertical;
        boolean pad = false;
        for (ChartDataView view : views()) {
            if ((vertical ? view.getYAxis() : view.getXAxis()) != axis || view.getChartType() == ChartDataView.PIE) {
                continue;
            }
            int type = view.getChartType();
            if (type == ChartDataView.TIMELINE && vertical) {
                lo = Math.min(lo, -0.5);
                hi = Math.max(hi, view.getNumSeries() - 0.5);
                round = false;
                continue;
            }
            if (bar(type) && !vertical) {
                pad = true;
            }
            int n = 0;
            for (ChartDataViewSeries s : view.getSeries()) {
                n = Math.max(n, s.maxIndex());
            }
            for (int i = 0; i < n; i++) {
                double pos = 0;
                double neg = 0;
                for (ChartDataViewSeries s : view.getSeries()) {
                    double v = vertical ? s.getY(i) : s.getX(i);
                    if (isHole(v) || !s.isVisible()) {
                        continue;
                    }
                    if (vertical && stacking(type)) {
                        if (v >= 0) { pos += v; } else { neg += v; }
                    } else {
                        lo = Math.min(lo, v);
                        hi = Math.max(hi, v);
                    }
                }
                if (vertical && stacking(type)) {
                    lo = Math.min(lo, neg);
                    hi = Math.max(hi, pos);
                }
            }
            if (vertical && type != ChartDataView.PLOT && type != ChartDataView.TIMELINE) {
                double o = axis.getOriginIsDefault() ? 0 : axis.getOrigin();
                lo = Math.min(lo, o);
                hi = Math.max(hi, o);
            }
            if (vertical && !view.getYAxisDataMinHintIsDefault()) {
                lo = Math.min(lo, view.getYAxisDataMinHint());
            }
            if (vertical) {
                hi = Math.max(hi, view.getYAxisDataMaxHint());
            }
            for (JCMarker m : view.getMarkers()) {
                if (m.isIncludedInDataBounds() && m.isAssociatedWithYAxis() == vertical && !Double.isNaN(m.getValue())) {
                    lo = Math.min(lo, m.getValue());
                    hi = Math.max(hi, m.getValue());
                }
            }
        }
        if (pad && lo <= hi) {
            double gap = minGap(axis);
            lo -= gap / 2;
            hi += gap / 2;
        }
        axis.fitData(lo, hi, round);
    }

    /** The least distance between neighbouring x values of the bar views on the axis. */
    private double minGap(JCAxis axis) {
        double gap = Double.MAX_VALUE;
        for (ChartDataView view : views()) {
            if (view.getXAxis() != axis) {
                continue;
            }
            for (ChartDataViewSeries s : view.getSeries()) {
                for (int i = 1; i < s.maxIndex(); i++) {
                    double d = Math.abs(s.getX(i) - s.getX(i - 1));
                    if (d > 0 && !isHole(d)) {
                        gap = Math.min(gap, d);
                    }
                }
            }
        }
        return gap == Double.MAX_VALUE ? 1 : gap;
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        recalc();
        valueLabels.clear();
        pieSlices.clear();
        filledItems.clear();
        if (isOpaque() && getBackground() != null) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        Rectangle drawing = getDrawingArea();
        g.translate(drawing.x, drawing.y);
        Rectangle plot = getPlotRect();
        if (plotArea.isOpaque() && plotArea.getBackground() != null) {
            g.setColor(plotArea.getBackground());
            g.fill(plot);
        }
        boolean pies = onlyPies();
        if (!pies) {
            Shape clip = g.getClip();
            g.clip(plot);
            for (ChartDataView view : views()) {
                drawThresholds(g, view);
                drawEnvelopes(g, view);
            }
            drawGrids(g, plot);
            for (ChartDataView view : views()) {
                drawView(g, view, plot);
            }
            for (ChartDataView view : views()) {
                drawMarkers(g, view, plot);
            }
            g.setClip(clip);
            drawAxes(g, plot);
        } else {
            List<ChartDataView> views = views();
            int w = plot.width / views.size();
            for (int i = 0; i < views.size(); i++) {
                drawPie(g, views.get(i), new Rectangle(plot.x + i * w, plot.y, w, plot.height));
            }
        }
        if (axisBoundingBox && !pies) {
            g.setColor(plotArea.getForeground() != null ? plotArea.getForeground() : getForeground());
            g.setStroke(new BasicStroke(1f));
            g.draw(plot);
        }
        g.dispose();
    }

    private void drawGrids(Graphics2D g, Rectangle plot) {
        for (JCAxis y : yAxes) {
            if (y.getGridVisible()) {
                applyGrid(g, y);
                double step = y.step();
                for (double v = Math.ceil(y.getMin() / step) * step; v <= y.getMax(); v += step) {
                    int py = y.toPixel(v);
                    g.drawLine(plot.x, py, plot.x + plot.width, py);
                }
            }
        }
        for (JCAxis x : xAxes) {
            if (x.getGridVisible()) {
                applyGrid(g, x);
                double step = x.step();
                for (double v = Math.ceil(x.getMin() / step) * step; v <= x.getMax(); v += step) {
                    int px = x.toPixel(v);
                    g.drawLine(px, plot.y, px, plot.y + plot.height);
                }
            }
        }
    }

    private void applyGrid(Graphics2D g, JCAxis axis) {
        JCChartStyle style = axis.getGridStyle();
        if (style == null || !style.getLineStyle().apply(g, false)) {
            g.setColor(Color.lightGray);
            g.setStroke(new BasicStroke(1f));
        }
    }

    private void drawAxes(Graphics2D g, Rectangle plot) {
        Color fg = getForeground() != null ? getForeground() : Color.black;
        g.setFont(getFont());
        FontMetrics fm = g.getFontMetrics();
        g.setStroke(new BasicStroke(1f));
        int yIndex = 0;
        for (JCAxis y : yAxes) {
            boolean left = yIndex++ == 0;
            if (!y.isVisible()) {
                continue;
            }
            int ax = left ? plot.x : y.getLeft();
            g.setColor(fg);
            g.drawLine(ax, plot.y, ax, plot.y + plot.height);
            ChartDataView timeline = timelineOf(y);
            double step = timeline != null ? 1 : y.step();
            for (double v = Math.ceil(y.getMin() / step - 1e-9) * step; v <= y.getMax() + step * 1e-9; v += step) {
                int py = y.toPixel(v);
                String text = timeline != null ? trackLabel(timeline, (int) Math.round(v)) : y.format(v);
                String shown = fit(fm, text, y.getMaxAnnotationWidth());
                int tw = fm.stringWidth(shown);
                int tx = left ? ax - 4 - tw : ax + 4;
                g.drawLine(left ? ax - 3 : ax, py, left ? ax : ax + 3, py);
                g.drawString(shown, tx, py + fm.getAscent() / 2);
                valueLabels.add(new Object[] {new Rectangle(tx, py - fm.getAscent() / 2, tw, fm.getHeight()),
                        new JCValueLabel(v, new ChartText(text, !shown.equals(text)))});
            }
            drawTitle(g, y, left ? 2 : getDrawingArea().width - fm.getHeight(), plot.y + plot.height / 2, true);
        }
        for (JCAxis x : xAxes) {
            if (!x.isVisible()) {
                continue;
            }
            JCAxis placementAxis = x.getPlacementAxis() != null ? x.getPlacementAxis() : (yAxes.isEmpty() ? null : yAxes.get(0));
            int ay = plot.y + plot.height;
            if (x.getPlacement() == 0 && placementAxis != null && timelineOf(placementAxis) == null
                    && placementAxis.getMin() < 0 && placementAxis.getMax() > 0) {
                g.setColor(fg);
                int zero = placementAxis.toPixel(0);
                g.drawLine(plot.x, zero, plot.x + plot.width, zero);
            }
            g.setColor(fg);
            g.drawLine(plot.x, ay, plot.x + plot.width, ay);
            double step = x.hasTimeBase() ? timeStep(x) : x.step();
            int lastRight = Integer.MIN_VALUE;
            for (double v = Math.ceil(x.getMin() / step - 1e-9) * step; v <= x.getMax() + step * 1e-9; v += step) {
                int px = x.toPixel(v);
                String text = x.format(v);
                String shown = fit(fm, text, x.getMaxAnnotationWidth());
                int tw = fm.stringWidth(shown);
                g.drawLine(px, ay, px, ay + 3);
                int tx = Math.max(0, Math.min(px - tw / 2, getDrawingArea().width - tw));
                if (tx > lastRight + 4) {
                    g.drawString(shown, tx, ay + 4 + fm.getAscent());
                    lastRight = tx + tw;
                    valueLabels.add(new Object[] {new Rectangle(tx, ay + 4, tw, fm.getHeight()),
                            new JCValueLabel(v, new ChartText(text, !shown.equals(text)))});
                }
            }
            drawTitle(g, x, plot.x + plot.width / 2, getDrawingArea().height - fm.getDescent() - 1, false);
        }
    }

    /** The timeline view drawn against the y axis, or null. */
    private ChartDataView timelineOf(JCAxis y) {
        for (ChartDataView view : views()) {
            if (view.getYAxis() == y && view.getChartType() == ChartDataView.TIMELINE) {
                return view;
            }
        }
        return null;
    }

    private static String trackLabel(ChartDataView view, int track) {
        ChartDataViewSeries s = view.getSeries(track);
        if (s == null) {
            return "";
        }
        String label = s.getTrackLabel() != null ? s.getTrackLabel() : s.getLabel();
        return label == null ? "" : label;
    }

    /** A step of whole minutes, hours or days for a time axis. */
    private static double timeStep(JCAxis x) {
        double span = x.getMax() - x.getMin();
        double[] steps = {1, 5, 15, 30, 60, 300, 900, 1800, 3600, 3 * 3600, 6 * 3600, 12 * 3600, 86400, 7 * 86400, 30 * 86400, 365 * 86400};
        for (double s : steps) {
            if (span / s <= 6) {
                return s;
            }
        }
        return JCAxis.step(span);
    }

    private static String fit(FontMetrics fm, String text, int width) {
        if (width <= 0 || width == Integer.MAX_VALUE || fm.stringWidth(text) <= width) {
            return text;
        }
        String t = text;
        while (t.length() > 1 && fm.stringWidth(t + "...") > width) {
            t = t.substring(0, t.length() - 1);
        }
        return t + "...";
    }

    private void drawTitle(Graphics2D g, JCAxis axis, int x, int y, boolean vertical) {
        if (!hasTitle(axis)) {
            return;
        }
        String text = axis.getTitle().getText();
        FontMetrics fm = g.getFontMetrics();
        if (vertical) {
            Graphics2D r = (Graphics2D) g.create();
            r.translate(x + fm.getAscent(), y + fm.stringWidth(text) / 2);
            r.rotate(-Math.PI / 2);
            r.drawString(text, 0, 0);
            r.dispose();
        } else {
            g.drawString(text, x - fm.stringWidth(text) / 2, y);
        }
    }

    private void drawThresholds(Graphics2D g, ChartDataView view) {
        JCAxis xa = view.getXAxis();
        JCAxis ya = view.getYAxis();
        Rectangle plot = getPlotRect();
        for (JCThreshold t : view.getThresholds()) {
            Shape band;
            if (t.getStartValues() != null || t.getEndValues() != null) {
                band = curveBand(xa, ya, t.getStartValues(), t.getEndValues(), plot);
            } else if (t.isAssociatedWithYAxis()) {
                double a = clampPixel(ya, t.getStartValue(), plot.y, plot.y + plot.height);
                double b = clampPixel(ya, t.getEndValue(), plot.y, plot.y + plot.height);
                band = new Rectangle2D.Double(plot.x, Math.min(a, b), plot.width, Math.abs(a - b));
            } else {
                double a = clampPixel(xa, t.getStartValue(), plot.x, plot.x + plot.width);
                double b = clampPixel(xa, t.getEndValue(), plot.x, plot.x + plot.width);
                band = new Rectangle2D.Double(Math.min(a, b), plot.y, Math.abs(a - b), plot.height);
            }
            if (t.getFillStyle() != null) {
                t.getFillStyle().fill(g, band);
            }
        }
    }

    private static double clampPixel(JCAxis axis, double v, double lo, double hi) {
        if (v <= -Double.MAX_VALUE) {
            return axis.isVertical() ^ axis.isReversed() ? hi : lo;
        }
        if (v >= Double.MAX_VALUE) {
            return axis.isVertical() ^ axis.isReversed() ? lo : hi;
        }
        return Math.max(lo, Math.min(hi, axis.toPixelDouble(v)));
    }

    private static Shape curveBand(JCAxis xa, JCAxis ya, Point2D.Double[] lower, Point2D.Double[] upper, Rectangle plot) {
        GeneralPath p = new GeneralPath();
        boolean first = true;
        if (lower != null) {
            for (Point2D.Double pt : lower) {
                double px = xa.toPixelDouble(pt.x);
                double py = clampPixel(ya, pt.y, plot.y, plot.y + plot.height);
                if (first) { p.moveTo(px, py); first = false; } else { p.lineTo(px, py); }
            }
        } else {
            p.moveTo(plot.x, plot.y + plot.height);
            p.lineTo(plot.x + plot.width, plot.y + plot.height);
            first = false;
        }
        if (upper != null) {
            for (int i = upper.length - 1; i >= 0; i--) {
                double px = xa.toPixelDouble(upper[i].x);
                double py = clampPixel(ya, upper[i].y, plot.y, plot.y + plot.height);
                if (first) { p.moveTo(px, py); first = false; } else { p.lineTo(px, py); }
            }
        } else {
            p.lineTo(plot.x + plot.width, plot.y);
            p.lineTo(plot.x, plot.y);
        }
        p.closePath();
        return p;
    }

    private void drawEnvelopes(Graphics2D g, ChartDataView view) {
        JCAxis xa = view.getXAxis();
        JCAxis ya = view.getYAxis();
        for (JCEnvelope e : view.getEnvelopes()) {
            double[] xs = e.getXValues();
            double[] lo = e.getLowerValues();
            double[] hi = e.getUpperValues();
            int n = Math.min(xs.length, Math.min(lo.length, hi.length));
            if (n == 0) {
                continue;
            }
            GeneralPath p = new GeneralPath();
            for (int i = 0; i < n; i++) {
                if (i == 0) { p.moveTo(xa.toPixelDouble(xs[i]), ya.toPixelDouble(lo[i])); }
                else { p.lineTo(xa.toPixelDouble(xs[i]), ya.toPixelDouble(lo[i])); }
            }
            for (int i = n - 1; i >= 0; i--) {
                p.lineTo(xa.toPixelDouble(xs[i]), ya.toPixelDouble(hi[i]));
            }
            p.closePath();
            e.getFillStyle().fill(g, p);
        }
    }

    private void drawMarkers(Graphics2D g, ChartDataView view, Rectangle plot) {
        for (JCMarker m : view.getMarkers()) {
            if (Double.isNaN(m.getValue()) || m.getLineStyle() == null || !m.getLineStyle().apply(g, false)) {
                continue;
            }
            if (m.isAssociatedWithYAxis()) {
                int py = view.getYAxis().toPixel(m.getValue());
                g.drawLine(plot.x, py, plot.x + plot.width, py);
            } else {
                int px = view.getXAxis().toPixel(m.getValue());
                g.drawLine(px, plot.y, px, plot.y + plot.height);
            }
        }
    }

    private void drawView(Graphics2D g, ChartDataView view, Rectangle plot) {
        int type = view.getChartType();
        if (type == ChartDataView.PIE) {
            drawPie(g, view, plot);
        } else if (type == ChartDataView.TIMELINE) {
            drawTimeline(g, view, plot);
        } else if (bar(type)) {
            drawBars(g, view, stacking(type));
        } else if (type == ChartDataView.AREA || type == ChartDataView.STACKING_AREA) {
            drawAreas(g, view, stacking(type));
        } else {
            drawLines(g, view);
        }
    }

    private void drawLines(Graphics2D g, ChartDataView view) {
        JCAxis xa = view.getXAxis();
        JCAxis ya = view.getYAxis();
        for (ChartDataViewSeries s : view.getSeries()) {
            if (!s.isVisible()) {
                continue;
            }
            JCChartStyle style = s.getStyle() != null ? s.getStyle() : new JCChartStyle();
            GeneralPath path = new GeneralPath();
            boolean pen = false;
            for (int i = 0; i < s.maxIndex(); i++) {
                double y = s.getY(i);
                if (isHole(y) || isHole(s.getX(i))) {
                    pen = false;
                    continue;
                }
                double px = xa.toPixelDouble(s.getX(i));
                double py = ya.toPixelDouble(y);
                if (pen) { path.lineTo(px, py); } else { path.moveTo(px, py); pen = true; }
            }
            if (style.getLineStyle().apply(g, false)) {
                g.draw(path);
            }
            for (int i = 0; i < s.maxIndex(); i++) {
                if (!isHole(s.getY(i)) && !isHole(s.getX(i))) {
                    style.getSymbolStyle().draw(g, xa.toPixel(s.getX(i)), ya.toPixel(s.getY(i)));
                }
            }
            drawDataThresholds(g, s, xa, ya);
        }
    }

    private void drawDataThresholds(Graphics2D g, ChartDataViewSeries s, JCAxis xa, JCAxis ya) {
        for (JCDataThreshold t : s.getDataThresholds()) {
            double[] v = t.getValues();
            for (int i = 0; i < v.length && i < s.maxIndex(); i++) {
                if (!isHole(v[i]) && t.getStyle() != null) {
                    int px = xa.toPixel(s.getX(i));
                    int py = ya.toPixel(s.getY(i));
                    t.getStyle().getFillStyle().fill(g, new Rectangle(px - 3, Math.min(py, ya.toPixel(0)), 6, Math.abs(ya.toPixel(0) - py)));
                }
            }
        }
    }

    private void drawAreas(Graphics2D g, ChartDataView view, boolean stacked) {
        JCAxis xa = view.getXAxis();
        JCAxis ya = view.getYAxis();
        int n = maxPoints(view);
        double[] base = new double[n];
        double origin = ya.getOriginIsDefault() ? Math.max(ya.getMin(), Math.min(0, ya.getMax())) : ya.getOrigin();
        java.util.Arrays.fill(base, origin);
        JCAreaChartFormat format = (JCAreaChartFormat) view.getChartFormat();
        for (ChartDataViewSeries s : view.getSeries()) {
            if (!s.isVisible()) {
                continue;
            }
            JCChartStyle style = s.getStyle() != null ? s.getStyle() : new JCChartStyle();
            GeneralPath p = new GeneralPath();
            GeneralPath top = new GeneralPath();
            int first = -1;
            int last = -1;
            double[] newBase = base.clone();
            for (int i = 0; i < s.maxIndex(); i++) {
                double y = s.getY(i);
                if (isHole(y)) {
                    continue;
                }
                double value = stacked ? base[i] + y : y;
                newBase[i] = value;
                double px = xa.toPixelDouble(s.getX(i));
                double py = ya.toPixelDouble(value);
                if (first < 0) { p.moveTo(px, py); top.moveTo(px, py); first = i; } else { p.lineTo(px, py); top.lineTo(px, py); }
                last = i;
            }
            if (first >= 0) {
                for (int i = last; i >= first; i--) {
                    if (!isHole(s.getY(i))) {
                        p.lineTo(xa.toPixelDouble(s.getX(i)), ya.toPixelDouble(stacked ? base[i] : origin));
                    }
                }
                p.closePath();
                style.getFillStyle().fill(g, p);
                filledItems.add(new Object[] {p, new JCDataIndex(view, s, view.getSeries().indexOf(s), -1)});
                if (format.getOutlineStyle() != 0 && style.getLineStyle().apply(g, false)) {
                    g.draw(top);
                }
            }
            if (stacked) {
                base = newBase;
            }
        }
    }

    private static int maxPoints(ChartDataView view) {
        int n = 0;
        for (ChartDataViewSeries s : view.getSeries()) {
            n = Math.max(n, s.maxIndex());
        }
        return n;
    }

    private void drawBars(Graphics2D g, ChartDataView view, boolean stacked) {
        JCAxis xa = view.getXAxis();
        JCAxis ya = view.getYAxis();
        JCBarChartFormat format = (JCBarChartFormat) view.getChartFormat();
        int numSeries = Math.max(1, view.getNumSeries());
        double gapPixels = Math.abs(xa.toPixelDouble(minGap(xa)) - xa.toPixelDouble(0));
        double cluster = gapPixels * format.getClusterWidth() / 100.0;
        double barWidth = stacked ? cluster : cluster / numSeries;
        int n = maxPoints(view);
        double[] pos = new double[n];
        double[] neg = new double[n];
        double origin = ya.getOriginIsDefault() ? Math.max(ya.getMin(), Math.min(0, ya.getMax())) : ya.getOrigin();
        for (int si = 0; si < view.getNumSeries(); si++) {
            ChartDataViewSeries s = view.getSeries(si);
            if (!s.isVisible()) {
                continue;
            }
            JCChartStyle style = s.getStyle() != null ? s.getStyle() : new JCChartStyle();
            for (int i = 0; i < s.maxIndex(); i++) {
                double y = s.getY(i);
                if (isHole(y) || isHole(s.getX(i))) {
                    continue;
                }
                double from;
                double to;
                if (stacked) {
                    from = y >= 0 ? pos[i] : neg[i];
                    to = from + y;
                    if (y >= 0) { pos[i] = to; } else { neg[i] = to; }
                } else {
                    from = origin;
                    to = y;
                }
                double cx = xa.toPixelDouble(s.getX(i));
                double left = stacked ? cx - barWidth / 2 : cx - cluster / 2 + si * barWidth;
                double a = ya.toPixelDouble(from);
                double b = ya.toPixelDouble(to);
                Rectangle2D r = view.isInverted()
                        ? new Rectangle2D.Double(Math.min(a, b), left, Math.abs(a - b), barWidth)
                        : new Rectangle2D.Double(left, Math.min(a, b), barWidth, Math.abs(a - b));
                style.getFillStyle().fill(g, r);
                filledItems.add(new Object[] {r, new JCDataIndex(view, s, si, i)});
                if (format.getOutlineStyle() != 0 && style.getLineStyle().apply(g, false)) {
                    g.draw(r);
                }
            }
            drawDataThresholds(g, s, xa, ya);
        }
    }

    /** One pie for each point index; the slices are the series' values at that index. */
    private void drawPie(Graphics2D g, ChartDataView view, Rectangle area) {
        JCPieChartFormat format = (JCPieChartFormat) view.getChartFormat(ChartDataView.PIE);
        int n = maxPoints(view);
        if (n == 0) {
            return;
        }
        int w = area.width / n;
        for (int p = 0; p < n; p++) {
            List<double[]> slices = pieSlices(view, format, p);
            double total = 0;
            for (double[] s : slices) {
                total += s[1];
            }
            if (total <= 0) {
                continue;
            }
            int d = Math.max(1, Math.min(w, area.height) - 8);
            double cx = area.x + p * w + w / 2.0;
            double cy = area.y + area.height / 2.0;
            double angle = format.getStartAngle();
            for (double[] s : slices) {
                double extent = 360.0 * s[1] / total;
                Arc2D arc = new Arc2D.Double(cx - d / 2.0, cy - d / 2.0, d, d, angle, extent, Arc2D.PIE);
                JCChartStyle style = s[0] < 0 ? format.getOtherStyle() : view.getChartStyle((int) s[0]);
                if (style == null) {
                    style = JCChartStyle.defaultFor((int) s[0]);
                }
                style.getFillStyle().fill(g, arc);
                int seriesIndex = s[0] < 0 ? -10 : (int) s[0];
                pieSlices.add(new Object[] {arc, new JCDataIndex(view, view.getSeries(seriesIndex), seriesIndex, p)});
                g.setColor(Color.darkGray);
                g.setStroke(new BasicStroke(1f));
                g.draw(arc);
                angle += extent;
            }
        }
    }

    /** The slices of the pie at a point: {series index or -1 for "other", value}, in the format's order. */
    static List<double[]> pieSlices(ChartDataView view, JCPieChartFormat format, int point) {
        List<double[]> slices = new ArrayList<double[]>();
        double total = 0;
        for (int i = 0; i < view.getNumSeries(); i++) {
            double v = view.getSeries(i).getY(point);
            if (!isHole(v) && v > 0) {
                slices.add(new double[] {i, v});
                total += v;
            }
        }
        if (format.getSortOrder() != 0) {
            final int sign = format.getSortOrder() == 1 ? 1 : -1;
            java.util.Collections.sort(slices, new java.util.Comparator<double[]>() {
                public int compare(double[] a, double[] b) {
                    return sign * Double.compare(a[1], b[1]);
                }
            });
        }
        if (format.getThresholdValue() > 0) {
            List<double[]> kept = new ArrayList<double[]>();
            double other = 0;
            for (double[] s : slices) {
                double measure = format.getThresholdMethod() == 0 ? 100.0 * s[1] / total : s[1];
                if (measure < format.getThresholdValue() && kept.size() >= format.getMinSlices()) {
                    other += s[1];
                } else {
                    kept.add(s);
                }
            }
            if (other > 0) {
                kept.add(new double[] {-1, other});
            }
            slices = kept;
        }
        return slices;
    }

    private void drawTimeline(Graphics2D g, ChartDataView view, Rectangle plot) {
        JCAxis xa = view.getXAxis();
        JCAxis ya = view.getYAxis();
        JCTimeLineChartFormat format = (JCTimeLineChartFormat) view.getChartFormat();
        List<TimeLineState> states = view.getTimeLineStates();
        for (int si = 0; si < view.getNumSeries(); si++) {
            ChartDataViewSeries s = view.getSeries(si);
            double track = format.getMergeTracks() ? 0 : si;
            double top = ya.toPixelDouble(track + 0.4);
            double bottom = ya.toPixelDouble(track - 0.4);
            double h = Math.min(Math.abs(bottom - top), format.getMaxTrackHeight());
            double y0 = (top + bottom) / 2 - h / 2;
            for (int i = 0; i + 1 < s.maxIndex(); i++) {
                double state = s.getY(i);
                if (isHole(state) || state < 0 || state >= states.size()) {
                    continue;
                }
                TimeLineState st = states.get((int) state);
                if (st.isStopState() || st.getChartStyle() == null) {
                    continue;
                }
                double x0 = xa.toPixelDouble(s.getX(i));
                double x1 = xa.toPixelDouble(s.getX(i + 1));
                st.getChartStyle().getFillStyle().fill(g, new Rectangle2D.Double(Math.min(x0, x1), y0, Math.abs(x1 - x0), h));
            }
        }
    }

    /** The point of an area's series whose x lies nearest to a pixel. */
    private static int nearestInX(JCDataIndex area, int x) {
        ChartDataViewSeries s = area.getSeries();
        int point = 0;
        double least = Double.MAX_VALUE;
        for (int i = 0; i < s.maxIndex(); i++) {
            double d = Math.abs(area.getDataView().getXAxis().toPixelDouble(s.getX(i)) - x);
            if (!isHole(s.getY(i)) && d < least) {
                least = d;
                point = i;
            }
        }
        return point;
    }

    /** The axis label or filled item (pie slice, bar, area: distance 0) under a drawing area pixel, or the series point nearest to it within the distance. */
    Object pick(int x, int y, int distance) {
        for (Object[] label : valueLabels) {
            if (((Rectangle) label[0]).contains(x, y)) {
                return label[1];
            }
        }
        for (Object[] slice : pieSlices) {
            if (((Shape) slice[0]).contains(x, y)) {
                return slice[1];
            }
        }
        for (int k = filledItems.size() - 1; k >= 0; k--) {
            if (((Shape) filledItems.get(k)[0]).contains(x, y)) {
                JCDataIndex item = (JCDataIndex) filledItems.get(k)[1];
                return item.getPoint() >= 0 ? item : new JCDataIndex(item.getDataView(), item.getSeries(), item.getSeriesIndex(), nearestInX(item, x));
            }
        }
        JCDataIndex best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (ChartDataView view : views()) {
            if (view.getChartType() == ChartDataView.PIE) {
                continue;
            }
            for (int si = 0; si < view.getNumSeries(); si++) {
                ChartDataViewSeries s = view.getSeries(si);
                for (int i = 0; i < s.maxIndex(); i++) {
                    if (isHole(s.getY(i)) || isHole(s.getX(i))) {
                        continue;
                    }
                    int dx = view.getXAxis().toPixel(s.getX(i)) - x;
                    int dy = view.getYAxis().toPixel(s.getY(i)) - y;
                    int d = (int) Math.round(Math.sqrt(dx * dx + dy * dy));
                    if (d < bestDistance) {
                        bestDistance = d;
                        best = new JCDataIndex(view, s, si, i);
                        best.setDistance(d);
                    }
                }
            }
        }
        if (best != null && bestDistance <= distance) {
            return best;
        }
        Rectangle plot = getPlotRect();
        if (plot.contains(x, y)) {
            for (ChartDataView view : views()) {
                for (JCThreshold t : view.getThresholds()) {
                    if (t.getStartValues() == null && t.getEndValues() == null) {
                        JCAxis axis = t.isAssociatedWithYAxis() ? view.getYAxis() : view.getXAxis();
                        double v = axis.toData(t.isAssociatedWithYAxis() ? y : x);
                        if (v >= t.getStartValue() && v <= t.getEndValue() && t.getLabel() != null) {
                            return t;
                        }
                    }
                }
            }
        }
        return null;
    }
}

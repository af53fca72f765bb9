// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): the labels of a chart; places each at its data point plus offset and paints it.
package com.raldaro.wcf.jclass.chart;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JComponent;

public class JCChartLabelManager {
    private final JCChart chart;
    private final List<JCChartLabel> labels = new ArrayList<JCChartLabel>();

    public JCChartLabelManager(JCChart chart) {
        this.chart = chart;
    }

    public void addChartLabel(JCChartLabel label) { labels.add(label); }
    public void removeChartLabel(JCChartLabel label) { labels.remove(label); }
    public void removeAllChartLabels() { labels.clear(); }
    public List<JCChartLabel> getChartLabels() { return labels; }
    public int getNumChartLabels() { return labels.size(); }

    public void markAllChartLabelsForRecalc() {
        layoutLabels();
    }

    /** Sets the bounds of each label's component, in the chart's pixels. */
    void layoutLabels() {
        JCChartArea area = chart.getChartArea();
        for (JCChartLabel label : labels) {
            JComponent c = label.getComponent();
            if (c == null) {
                continue;
            }
            Dimension d = c.getPreferredSize();
            Point at = anchorPoint(label, area);
            Point off = label.getOffset() == null ? new Point() : label.getOffset();
            int x = at.x + off.x - d.width / 2;
            int y = at.y + off.y - d.height / 2;
            x = Math.max(0, Math.min(x, chart.getWidth() - d.width));
            y = Math.max(0, Math.min(y, chart.getHeight() - d.height));
            c.setBounds(x, y, d.width, d.height);
        }
    }

    private Point anchorPoint(JCChartLabel label, JCChartArea area) {
        JCDataCoord coord = label.getDataCoord();
        if (coord == null) {
            return new Point(chart.getWidth() / 2, chart.getHeight() / 2);
        }
        ChartDataView view = label.getDataView() != null ? label.getDataView() : chart.getDataView(0);
        java.awt.Rectangle drawing = area.getDrawingArea();
        int x = area.getX() + drawing.x + view.getXAxis().toPixel(coord.x);
        int y = area.getY() + drawing.y + view.getYAxis().toPixel(coord.y);
        return new Point(x, y);
    }

    void paintLabels(Graphics graphics) {
        layoutLabels();
        JCChartArea area = chart.getChartArea();
        for (JCChartLabel label : labels) {
            JComponent c = label.getComponent();
            if (c == null || !c.isVisible()) {
                continue;
            }
            Graphics2D g = (Graphics2D) graphics.create();
            if (label.isConnected() && label.getConnectedLineStyle() != null && label.getConnectedLineStyle().apply(g, false)) {
                Point at = anchorPoint(label, area);
                g.drawLine(at.x, at.y, c.getX() + c.getWidth() / 2, c.getY() + c.getHeight() / 2);
            }
            g.translate(c.getX(), c.getY());
            c.setDoubleBuffered(false);
            c.print(g);
            g.dispose();
        }
    }
}

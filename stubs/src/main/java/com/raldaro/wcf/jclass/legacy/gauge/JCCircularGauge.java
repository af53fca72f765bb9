// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): a circular gauge drawn plainly with Java2D:
// a dial (full circle or top half) with ranges, ticks and labels, a needle at its value, and components placed by radial constraints.
package com.raldaro.wcf.jclass.legacy.gauge;

import com.raldaro.wcf.jclass.util.style.JCFillStyle;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager2;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.swing.JComponent;

public class JCCircularGauge extends JComponent {
    public enum GaugeType { FULL_CIRCLE, TOP_HALF_CIRCLE }

    /** The round part in the middle of the dial. */
    public static class Center extends JComponent {
        private JCFillStyle fillStyle;
        private double extent = 0.08;

        public JCFillStyle getFillStyle() { return fillStyle; }
        public void setFillStyle(JCFillStyle fillStyle) { this.fillStyle = fillStyle; }
        public double getExtent() { return extent; }
        public void setExtent(double extent) { this.extent = extent; }
    }

    protected GaugeType gaugeType = GaugeType.FULL_CIRCLE;
    protected JComponent gaugeArea;
    private JCAbstractScale scale;
    private final List<JCCircularNeedle> needles = new ArrayList<JCCircularNeedle>();
    private final List<JCCircularTick> ticks = new ArrayList<JCCircularTick>();
    private final List<JCCircularRange> ranges = new ArrayList<JCCircularRange>();
    private final Center center = new Center();
    private int antiAliasing;

    public JCCircularGauge() {
        setLayout(new java.awt.BorderLayout());
        gaugeArea = new GaugeArea();
        add(gaugeArea, java.awt.BorderLayout.CENTER);
        JCCircularScale s = new JCCircularScale(this);
        s.setBackground(Color.white);
        scale = s;
        gaugeArea.add(s, 0);
        center.setBackground(Color.darkGray);
        center.setForeground(Color.darkGray);
        needles.add(new JCCircularNeedle());
        ticks.add(new JCCircularTick(s));
        setPreferredSize(new Dimension(200, 200));
        init();
    }

    /** Called at the end of construction. */
    protected void init() {
    }

    public GaugeType getGaugeType() { return gaugeType; }
    public void setGaugeType(GaugeType gaugeType) { this.gaugeType = gaugeType; }
    public JComponent getGaugeArea() { return gaugeArea; }
    public JCAbstractScale getScale() { return scale; }
    /** The scale is the first component of the gauge area. */
    public void setScale(JCCircularScale scale) {
        if (this.scale != null) {
            gaugeArea.remove(this.scale);
        }
        this.scale = scale;
        gaugeArea.add(scale, 0);
    }
    public JCCircularScale getCircularScale() { return scale instanceof JCCircularScale ? (JCCircularScale) scale : null; }
    public Center getCenter() { return center; }
    public int getAntiAliasing() { return antiAliasing; }
    public void setAntiAliasing(int antiAliasing) { this.antiAliasing = antiAliasing; }

    public JCCircularNeedle getNeedle(int i) {
        while (needles.size() <= i) {
            needles.add(new JCCircularNeedle());
        }
        return needles.get(i);
    }

    public JCCircularTick getTick(int i) { return i < ticks.size() ? ticks.get(i) : null; }
    public void addTick(JCCircularTick tick) { ticks.add(tick); }
    public void removeTick(JCCircularTick tick) { ticks.remove(tick); }
    public List<JCCircularRange> getRanges() { return ranges; }
    public JCCircularRange getRange(int i) { return ranges.get(i); }
    public void addRange(JCCircularRange range) { ranges.add(range); }
    public void removeRange(JCCircularRange range) { ranges.remove(range); }

    private double radius() {
        int w = gaugeArea.getWidth();
        int h = gaugeArea.getHeight();
        return gaugeType == GaugeType.TOP_HALF_CIRCLE ? Math.max(1, Math.min(w / 2.0, h * 0.85) - 6) : Math.max(1, Math.min(w, h) / 2.0 - 6);
    }

    private Point centerPoint() {
        int w = gaugeArea.getWidth();
        int h = gaugeArea.getHeight();
        return gaugeType == GaugeType.TOP_HALF_CIRCLE ? new Point(w / 2, (int) (h * 0.5 + radius() * 0.5)) : new Point(w / 2, h / 2);
    }

    /** The gauge area point at a share of the radius and an angle. */
    public Point pointAt(double extent, double angle) {
        Point c = centerPoint();
        double r = radius() * extent;
        double a = Math.toRadians(angle);
        return new Point((int) Math.round(c.x + r * Math.cos(a)), (int) Math.round(c.y - r * Math.sin(a)));
    }

    private Shape band(double inner, double outer, double fromAngle, double toAngle) {
        Point c = centerPoint();
        double ro = radius() * outer;
        double ri = radius() * inner;
        double start = Math.min(fromAngle, toAngle);
        double extent = Math.abs(toAngle - fromAngle);
        Area a = new Area(new Arc2D.Double(c.x - ro, c.y - ro, 2 * ro, 2 * ro, start, extent, Arc2D.PIE));
        a.subtract(new Area(new Ellipse2D.Double(c.x - ri, c.y - ri, 2 * ri, 2 * ri)));
        return a;
    }

    void paintDial(Graphics2D g) {
        JCCircularScale s = getCircularScale();
        if (s == null) {
            return;
        }
        Point c = centerPoint();
        double r = radius();
        Shape face = gaugeType == GaugeType.TOP_HALF_CIRCLE && !s.getPaintCompleteBackground()
                ? new Arc2D.Double(c.x - r, c.y - r, 2 * r, 2 * r, 0, 180, Arc2D.PIE)
                : gaugeType == GaugeType.TOP_HALF_CIRCLE
                        ? new Arc2D.Double(c.x - r - 4, c.y - r - 4, 2 * r + 8, 2 * r + 8, -10, 200, Arc2D.CHORD)
                        : new Ellipse2D.Double(c.x - r, c.y - r, 2 * r, 2 * r);
        if (s.getFillStyle() != null) {
            s.getFillStyle().fill(g, face);
        } else if (s.getBackground() != null) {
            g.setColor(s.getBackground());
            g.fill(face);
        }
        g.setColor(s.getForeground() != null ? s.getForeground() : Color.darkGray);
        g.setStroke(new BasicStroke(1.5f));
        g.draw(face);
        for (JCCircularRange range : ranges) {
            Shape b = band(range.getInnerExtent(), range.getOuterExtent(), s.angleOf(range.getStartValue()), s.angleOf(range.getStopValue()));
            if (range.getFillStyle() != null) {
                range.getFillStyle().fill(g, b);
            } else if (range.getBackground() != null) {
                g.setColor(range.getBackground());
                g.fill(b);
            }
        }
        for (JCCircularTick tick : ticks) {
            paintTick(g, s, tick);
        }
        for (JCCircularNeedle needle : needles) {
            paintNeedle(g, s, needle);
        }
        double cr = r * center.getExtent();
        Shape hub = new Ellipse2D.Double(c.x - cr, c.y - cr, 2 * cr, 2 * cr);
        if (center.getFillStyle() != null) {
            center.getFillStyle().fill(g, hub);
        } else {
            g.setColor(center.getForeground());
            g.fill(hub);
        }
    }

    private void paintTick(Graphics2D g, JCCircularScale s, JCCircularTick tick) {
        List<Double> values = new ArrayList<Double>();
        if (tick.getAutomatic()) {
            double span = s.getMax() - s.getMin();
            double step = niceStep(span);
            for (double v = Math.ceil(s.getMin() / step) * step; v <= s.getMax() + step * 1e-9; v += step) {
                values.add(v);
            }
        } else {
            values.add(tick.getStartValue());
            if (tick.getStopValue() != tick.getStartValue()) {
                double step = niceStep(tick.getStopValue() - tick.getStartValue());
                for (double v = tick.getStartValue() + step; v <= tick.getStopValue() + step * 1e-9; v += step) {
                    values.add(v);
                }
            }
        }
        g.setColor(tick.getTickColor());
        g.setStroke(new BasicStroke(1.5f));
        for (double v : values) {
            double angle = s.angleOf(v);
            Point a = pointAt(tick.getInnerExtent(), angle);
            Point b = pointAt(tick.getOuterExtent(), angle);
            g.drawLine(a.x, a.y, b.x, b.y);
            if (tick.getDrawLabels()) {
                RadialConstraint at = new RadialConstraint(this, tick.getLabelExtent(), angle);
                JComponent label = tick.getLabelGenerator() != null ? tick.getLabelGenerator().makeLabel(tick, v, at) : null;
                if (label == null) {
                    label = new javax.swing.JLabel(com.raldaro.wcf.jclass.util.JCNumberUtil.format(v, tick.getPrecision()));
                    label.setFont(tick.getFont());
                    label.setForeground(tick.getTickColor());
                }
                Dimension d = label.getPreferredSize();
                label.setSize(d);
                Point p = at.getPosition();
                Graphics2D lg = (Graphics2D) g.create();
                lg.translate(p.x - d.width / 2, p.y - d.height / 2);
                label.print(lg);
                lg.dispose();
            }
        }
    }

    private static double niceStep(double span) {
        if (span <= 0 || Double.isNaN(span) || Double.isInfinite(span)) {
            return 1;
        }
        double raw = span / 8;
        double mag = Math.pow(10, Math.floor(Math.log10(raw)));
        double r = raw / mag;
        return (r <= 1 ? 1 : r <= 2 ? 2 : r <= 5 ? 5 : 10) * mag;
    }

    private void paintNeedle(Graphics2D g, JCCircularScale s, JCCircularNeedle needle) {
        double angle = s.angleOf(needle.getValue());
        Point tip = pointAt(needle.getOuterExtent(), angle);
        Point c = centerPoint();
        g.setColor(needle.getColor());
        if (needle.getNeedleStyle() == JCIndicatorStyle.TRIANGLE) {
            double a = Math.toRadians(angle + 90);
            double w = needle.getNeedleWidth() / 2;
            GeneralPath p = new GeneralPath();
            p.moveTo(tip.x, tip.y);
            p.lineTo(c.x + w * Math.cos(a), c.y - w * Math.sin(a));
            p.lineTo(c.x - w * Math.cos(a), c.y + w * Math.sin(a));
            p.closePath();
            if (needle.getFillStyle() != null) {
                needle.getFillStyle().fill(g, p);
            } else {
                g.fill(p);
            }
        } else {
            g.setStroke(new BasicStroke((float) needle.getNeedleWidth()));
            g.drawLine(c.x, c.y, tip.x, tip.y);
        }
    }

    /** Lays out the gauge area and the components on it too. */
    @Override
    public void doLayout() {
        super.doLayout();
        gaugeArea.doLayout();
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (isOpaque() && getBackground() != null) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    /** The drawing area: paints the dial, then the components placed on it. */
    private class GaugeArea extends JComponent {
        GaugeArea() {
            setLayout(new RadialLayout());
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            if (isOpaque() && getBackground() != null) {
                g.setColor(getBackground());
                g.fillRect(0, 0, getWidth(), getHeight());
            }
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            paintDial(g);
            g.dispose();
        }
    }

    /** Centres each component on the point of its gauge constraint; one without (the scale, which the area itself draws) takes no room. */
    private static class RadialLayout implements LayoutManager2 {
        private final Map<Component, GaugeConstraint> constraints = new HashMap<Component, GaugeConstraint>();

        public void addLayoutComponent(Component comp, Object constraint) {
            if (constraint instanceof GaugeConstraint) {
                constraints.put(comp, (GaugeConstraint) constraint);
            }
        }

        public void addLayoutComponent(String name, Component comp) {
        }

        public void removeLayoutComponent(Component comp) {
            constraints.remove(comp);
        }

        public Dimension preferredLayoutSize(Container parent) { return parent.getSize(); }
        public Dimension minimumLayoutSize(Container parent) { return new Dimension(0, 0); }
        public Dimension maximumLayoutSize(Container target) { return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE); }
        public float getLayoutAlignmentX(Container target) { return 0.5f; }
        public float getLayoutAlignmentY(Container target) { return 0.5f; }
        public void invalidateLayout(Container target) { }

        public void layoutContainer(Container parent) {
            for (Component c : parent.getComponents()) {
                GaugeConstraint gc = constraints.get(c);
                if (gc == null) {
                    c.setBounds(0, 0, 0, 0);
                    continue;
                }
                Dimension d = c.getPreferredSize();
                Point p = gc.getPosition();
                c.setBounds(p.x - d.width / 2, p.y - d.height / 2, d.width, d.height);
            }
        }
    }
}

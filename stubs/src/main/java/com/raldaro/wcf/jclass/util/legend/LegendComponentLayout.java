// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): lays out a chart: header on top, footer below, legend on the right, the chart area in the rest.
// Each child names its region in the client property "JCChart.region" (North, South, East, Center).
package com.raldaro.wcf.jclass.util.legend;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import javax.swing.JComponent;

public class LegendComponentLayout implements LayoutManager {
    public static final String REGION = "JCChart.region";

    public void addLayoutComponent(String name, Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
    }

    public Dimension preferredLayoutSize(Container parent) {
        return new Dimension(400, 300);
    }

    public Dimension minimumLayoutSize(Container parent) {
        return new Dimension(50, 50);
    }

    protected int calcOuterSpacingWidth(Dimension drawingAreaSize) {
        return Math.min(10, drawingAreaSize.width / 40);
    }

    protected int calcOuterSpacingHeight(Dimension drawingAreaSize) {
        return Math.min(10, drawingAreaSize.height / 40);
    }

    private static Component find(Container parent, String region) {
        for (Component c : parent.getComponents()) {
            if (c instanceof JComponent && region.equals(((JComponent) c).getClientProperty(REGION))) {
                return c;
            }
        }
        return null;
    }

    private static Dimension pref(Component c) {
        return c == null || !c.isVisible() ? new Dimension(0, 0) : c.getPreferredSize();
    }

    public void layoutContainer(Container parent) {
        Dimension size = parent.getSize();
        int sw = calcOuterSpacingWidth(size);
        int sh = calcOuterSpacingHeight(size);
        int top = sh;
        int bottom = size.height - sh;
        int right = size.width - sw;
        Component north = find(parent, "North");
        Component south = find(parent, "South");
        Component east = find(parent, "East");
        Component center = find(parent, "Center");
        if (north != null) {
            int h = pref(north).height;
            north.setBounds(sw, top, Math.max(0, size.width - 2 * sw), h);
            top += h;
        }
        if (south != null) {
            int h = pref(south).height;
            south.setBounds(sw, bottom - h, Math.max(0, size.width - 2 * sw), h);
            bottom -= h;
        }
        if (east != null) {
            Dimension d = pref(east);
            int w = Math.min(d.width, size.width / 2);
            east.setBounds(right - w, top + Math.max(0, (bottom - top - d.height) / 2), w, Math.min(d.height, bottom - top));
            right -= w + (w > 0 ? sw : 0);
        }
        if (center != null) {
            center.setBounds(sw, top, Math.max(1, right - sw), Math.max(1, bottom - top));
        }
    }
}

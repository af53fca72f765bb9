// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): a legend component: groups of entries, one group a column (vertical) or a row (horizontal).
package com.raldaro.wcf.jclass.util.legend;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JComponent;
import javax.swing.SwingConstants;

public class JCLegend extends JComponent {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    private static final int GAP = 4;

    private List<List<JCLegendItem>> legendItems = new ArrayList<List<JCLegendItem>>();
    private int orientation = VERTICAL;
    private int itemRenderMode;
    private int maxItemTextWidth = 200;
    private Object legendPopulator;
    private Object legendRenderer;

    public JCLegend() {
        setFont(new Font("SansSerif", Font.PLAIN, 10));
    }

    public List<List<JCLegendItem>> getLegendItems() { return legendItems; }

    /** Sets the entries and lays them out. */
    public void setLegendItems(List<List<JCLegendItem>> items) {
        legendItems = items;
        recalc();
    }

    public int getOrientation() { return orientation; }
    public void setOrientation(int orientation) { this.orientation = orientation; }
    /** 1 sizes each symbol to the text's height. */
    public int getItemRenderMode() { return itemRenderMode; }
    public void setItemRenderMode(int mode) { itemRenderMode = mode; }
    public int getItemTextAlignment(int group) { return SwingConstants.LEFT; }
    public Object getLegendPopulator() { return legendPopulator; }
    public void setLegendPopulator(Object populator) { legendPopulator = populator; }
    public Object getLegendRenderer() { return legendRenderer; }
    public void setLegendRenderer(Object renderer) { legendRenderer = renderer; }

    private int maxGroupSize() {
        int n = 0;
        for (List<JCLegendItem> g : legendItems) {
            n = Math.max(n, g.size());
        }
        return n;
    }

    public int getNumRows() { return orientation == VERTICAL ? maxGroupSize() : legendItems.size(); }
    public int getNumColumns() { return orientation == VERTICAL ? legendItems.size() : maxGroupSize(); }

    /** Places each entry and cuts texts that are too wide. */
    public void recalc() {
        FontMetrics fm = getFontMetrics(getFont());
        int rowHeight = fm.getHeight();
        int y = GAP;
        int x = GAP;
        int width = 0;
        for (List<JCLegendItem> group : legendItems) {
            int groupWidth = 0;
            for (JCLegendItem item : group) {
                if (itemRenderMode == 1 || item.symbolDim == null) {
                    item.symbolDim = new Dimension(Math.max(8, fm.getAscent()), Math.max(8, fm.getAscent()));
                }
                String text = item.contents instanceof String ? (String) item.contents : "";
                String shown = cut(fm, text);
                item.itemTextTruncated = !shown.equals(text);
                item.pos = new java.awt.Point(x, y);
                int w = item.symbolDim.width + GAP + fm.stringWidth(shown);
                if (orientation == VERTICAL) {
                    y += Math.max(rowHeight, item.symbolDim.height) + 2;
                    groupWidth = Math.max(groupWidth, w);
                } else {
                    x += w + 3 * GAP;
                    groupWidth = x;
                }
            }
            if (orientation == VERTICAL) {
                x += groupWidth + 3 * GAP;
                width = x;
                y = GAP;
            } else {
                width = Math.max(width, groupWidth);
                x = GAP;
                y += rowHeight + 2;
            }
        }
        int height = 0;
        for (List<JCLegendItem> group : legendItems) {
            for (JCLegendItem item : group) {
                height = Math.max(height, item.pos.y + Math.max(rowHeight, item.symbolDim.height));
            }
        }
        setPreferredSize(legendItems.isEmpty() ? new Dimension(0, 0) : new Dimension(width + GAP, height + GAP));
    }

    private String cut(FontMetrics fm, String text) {
        if (fm.stringWidth(text) <= maxItemTextWidth) {
            return text;
        }
        String t = text;
        while (t.length() > 1 && fm.stringWidth(t + "...") > maxItemTextWidth) {
            t = t.substring(0, t.length() - 1);
        }
        return t + "...";
    }

    /** Draws the entry's symbol and text at its place. */
    public void drawLegendItem(Graphics graphics, Font font, JCLegendItem item) {
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int x = item.pos == null ? 0 : item.pos.x;
        int y = item.pos == null ? 0 : item.pos.y;
        Dimension d = item.symbolDim == null ? new Dimension(0, 0) : item.symbolDim;
        Rectangle box = new Rectangle(x, y, d.width, d.height);
        if (item.fillStyle != null) {
            item.fillStyle.fill(g, box);
        }
        if (item.lineStyle != null && item.lineStyle.apply(g, true)) {
            g.drawLine(x, y + d.height / 2, x + d.width, y + d.height / 2);
        }
        if (item.symbolStyle != null) {
            item.symbolStyle.draw(g, x + d.width / 2, y + d.height / 2);
        }
        g.setStroke(new BasicStroke(1f));
        String text = item.contents instanceof String ? (String) item.contents : "";
        if (text.length() > 0) {
            g.setFont(font);
            g.setColor(getForeground());
            FontMetrics fm = g.getFontMetrics();
            g.drawString(cut(fm, text), x + d.width + GAP, y + (d.height + fm.getAscent()) / 2 - 1);
        }
        g.dispose();
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (isOpaque() && getBackground() != null) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        for (List<JCLegendItem> group : legendItems) {
            for (JCLegendItem item : group) {
                drawLegendItem(g, getFont(), item);
            }
        }
    }

    /** The entry at a point of the legend, or null. */
    public JCLegendItem pick(int x, int y) {
        FontMetrics fm = getFontMetrics(getFont());
        for (List<JCLegendItem> group : legendItems) {
            for (JCLegendItem item : group) {
                String text = item.contents instanceof String ? (String) item.contents : "";
                Rectangle r = new Rectangle(item.pos.x, item.pos.y,
                        item.symbolDim.width + GAP + fm.stringWidth(cut(fm, text)), Math.max(fm.getHeight(), item.symbolDim.height));
                if (r.contains(x, y)) {
                    return item;
                }
            }
        }
        return null;
    }
}

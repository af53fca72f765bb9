// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): a chart drawn off screen on a server,
// encoded to an image through ImageIO, with an HTML image map of its parts.
package com.raldaro.wcf.jclass.schart;

import com.raldaro.wcf.jclass.chart.ChartDataView;
import com.raldaro.wcf.jclass.chart.ChartDataViewSeries;
import com.raldaro.wcf.jclass.chart.JCAxis;
import com.raldaro.wcf.jclass.chart.JCChart;
import com.raldaro.wcf.jclass.chart.JCChartArea;
import com.raldaro.wcf.jclass.chart.JCChartLabel;
import com.raldaro.wcf.jclass.util.ImageMapInfo;
import com.raldaro.wcf.jclass.util.ServerRenderable;
import com.raldaro.wcf.jclass.util.legend.JCLegend;
import com.raldaro.wcf.jclass.util.legend.JCLegendItem;
import com.raldaro.wcf.jclass.util.swing.encode.EncoderException;
import com.raldaro.wcf.jclass.util.swing.encode.JCEncodeComponent;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.List;

public class JCServerChart extends JCChart implements ServerRenderable {

    /** Paints the whole chart, children included. */
    public void serverPaint(Graphics g) {
        printAll(g);
    }

    /** The chart painted into an image at its size, or else its preferred size. */
    public Image snapshot() {
        Dimension d = getSize();
        if (d.width <= 0 || d.height <= 0) {
            d = getPreferredSize();
            setSize(d);
        }
        BufferedImage img = new BufferedImage(Math.max(1, d.width), Math.max(1, d.height), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        setDoubleBuffered(false);
        doLayout();
        serverPaint(g);
        g.dispose();
        return img;
    }

    public void encodeWithExceptions(JCEncodeComponent.Encoding encoding, OutputStream out) throws EncoderException, IOException {
        JCEncodeComponent.encode(encoding, snapshot(), out);
    }

    public void encode(JCEncodeComponent.Encoding encoding, OutputStream out) throws EncoderException, IOException {
        encodeWithExceptions(encoding, out);
    }

    /** Writes a map of the chart's labels, data points, legend entries, plot area and the whole chart. */
    public void writeHtmlImageMap(Writer out, String mapName) throws IOException {
        if (getWidth() <= 0 || getHeight() <= 0) {
            setSize(getPreferredSize());
        }
        doLayout();
        JCChartArea area = getChartArea();
        area.recalc();
        Rectangle drawing = area.getDrawingArea();
        out.write("<map name=\"" + mapName + "\">\n");
        for (JCChartLabel label : getChartLabelManager().getChartLabels()) {
            if (label.getComponent() != null) {
                area(out, "rect", label.getComponent().getBounds(), label.getImageMapInfo());
            }
        }
        for (ChartDataView view : getDataView()) {
            if (view.getImageMapInfo() == null) {
                continue;
            }
            JCAxis xa = view.getXAxis();
            JCAxis ya = view.getYAxis();
            for (ChartDataViewSeries s : view.getSeries()) {
                for (int i = 0; i < s.maxIndex(); i++) {
                    double y = s.getY(i);
                    if (y == Double.MAX_VALUE || Double.isNaN(y)) {
                        continue;
                    }
                    int px = area.getX() + drawing.x + xa.toPixel(s.getX(i));
                    int py = area.getY() + drawing.y + ya.toPixel(y);
                    out.write("<area shape=\"circle\" coords=\"" + px + "," + py + ",4\"" + attributes(view.getImageMapInfo()) + ">\n");
                }
            }
        }
        JCLegend legend = getLegend();
        if (legend.isVisible()) {
            for (List<JCLegendItem> group : legend.getLegendItems()) {
                for (JCLegendItem item : group) {
                    ImageMapInfo info = null;
                    if (item.itemInfo instanceof com.raldaro.wcf.jclass.chart.JCDataIndex) {
                        ChartDataViewSeries s = ((com.raldaro.wcf.jclass.chart.JCDataIndex) item.itemInfo).getSeries();
                        info = s == null ? null : s.getLegendImageMapInfo();
                    }
                    Rectangle r = new Rectangle(legend.getX() + item.pos.x, legend.getY() + item.pos.y,
                            item.symbolDim.width, item.symbolDim.height);
                    area(out, "rect", r, info);
                }
            }
        }
        Rectangle plot = area.getPlotRect();
        plot.translate(area.getX() + drawing.x, area.getY() + drawing.y);
        area(out, "rect", plot, area.getPlotArea().getImageMapInfo());
        area(out, "rect", new Rectangle(0, 0, getWidth(), getHeight()), getImageMapInfo());
        out.write("</map>\n");
    }

    private static void area(Writer out, String shape, Rectangle r, ImageMapInfo info) throws IOException {
        if (info == null) {
            return;
        }
        out.write("<area shape=\"" + shape + "\" coords=\"" + r.x + "," + r.y + "," + (r.x + r.width) + ","
                + (r.y + r.height) + "\"" + attributes(info) + ">\n");
    }

    private static String attributes(ImageMapInfo info) {
        StringBuilder sb = new StringBuilder();
        if (info.getUrl() != null) {
            sb.append(" href=\"").append(info.getUrl()).append('"');
        } else {
            sb.append(" nohref");
        }
        if (info.getExtra() != null) {
            sb.append(' ').append(info.getExtra());
        }
        return sb.toString();
    }
}

// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): a small history graph of values drawn plainly with Java2D, off screen, and encoded through ImageIO.
package com.raldaro.wcf.jclass.legacy.sgauge.graph;

import com.raldaro.wcf.jclass.util.ServerRenderable;
import com.raldaro.wcf.jclass.util.swing.encode.EncoderException;
import com.raldaro.wcf.jclass.util.swing.encode.JCEncodeComponent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.io.IOException;
import java.io.OutputStream;
import javax.swing.JComponent;

public class JCServerGraph extends JComponent implements ServerRenderable {
    /** 0 left to right, 1 right to left, 2 bottom up, 3 top down. */
    private int direction;
    private double minValue;
    private double maxValue = 100;
    private double[] values = new double[0];
    private Color lineColor = Color.green;

    public JCServerGraph() {
        setPreferredSize(new java.awt.Dimension(100, 30));
    }

    public int getDirection() { return direction; }
    public void setDirection(int direction) { this.direction = direction; }
    public double getMinValue() { return minValue; }
    public void setMinValue(double minValue) { this.minValue = minValue; }
    public double getMaxValue() { return maxValue; }
    public void setMaxValue(double maxValue) { this.maxValue = maxValue; }
    public double[] getValues() { return values; }
    public void setValues(double[] values) { this.values = values == null ? new double[0] : values; }
    public Color getLineColor() { return lineColor; }
    public void setLineColor(Color lineColor) { this.lineColor = lineColor; }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int w = getWidth();
        int h = getHeight();
        if (isOpaque() && getBackground() != null) {
            g.setColor(getBackground());
            g.fillRect(0, 0, w, h);
        }
        int n = values.length;
        if (n > 0) {
            boolean horizontal = direction < 2;
            double span = maxValue - minValue == 0 ? 1 : maxValue - minValue;
            GeneralPath p = new GeneralPath();
            for (int i = 0; i < n; i++) {
                double f = n == 1 ? 0.5 : i / (double) (n - 1);
                double v = Math.max(0, Math.min(1, (values[i] - minValue) / span));
                double along = horizontal ? (direction == 0 ? f * (w - 1) : (1 - f) * (w - 1)) : (direction == 3 ? f * (h - 1) : (1 - f) * (h - 1));
                double across = horizontal ? (h - 1) * (1 - v) : (w - 1) * v;
                double x = horizontal ? along : across;
                double y = horizontal ? across : along;
                if (i == 0) { p.moveTo(x, y); } else { p.lineTo(x, y); }
            }
            g.setColor(lineColor);
            g.setStroke(new BasicStroke(1.5f));
            g.draw(p);
        }
        g.dispose();
    }

    public void serverPaint(Graphics g) {
        printAll(g);
    }

    public void encodeWithExceptions(JCEncodeComponent.Encoding encoding, OutputStream out) throws EncoderException, IOException {
        JCEncodeComponent.encode(encoding, this, out);
    }

    public void encode(JCEncodeComponent.Encoding encoding, OutputStream out) throws EncoderException, IOException {
        encodeWithExceptions(encoding, out);
    }
}

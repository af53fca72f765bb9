// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): a cylinder gauge drawn plainly with Java2D, filled from the bottom to its value in percent, and encoded through ImageIO.
package com.raldaro.wcf.jclass.legacy.spotlight.gauge.cylinder;

import com.raldaro.wcf.jclass.util.ServerRenderable;
import com.raldaro.wcf.jclass.util.swing.encode.EncoderException;
import com.raldaro.wcf.jclass.util.swing.encode.JCEncodeComponent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.OutputStream;
import javax.swing.JComponent;

public class Cylinder extends JComponent implements ServerRenderable {
    private int value;
    private Color fillColor = new Color(0x0A, 0xAA, 0x0A);
    private Color outline = Color.darkGray;
    private boolean usingGradients = true;
    private boolean glassEffectDrawn = true;

    public Cylinder() {
        setPreferredSize(new Dimension(40, 100));
    }

    public int getValue() { return value; }
    public void setValue(int value) { this.value = Math.max(0, Math.min(100, value)); }
    public Color getFillColor() { return fillColor; }
    public void setFillColor(Color fillColor) { this.fillColor = fillColor; }
    public Color getOutline() { return outline; }
    public void setOutline(Color outline) { this.outline = outline; }
    public boolean isUsingGradients() { return usingGradients; }
    public void setUsingGradients(boolean b) { usingGradients = b; }
    public boolean isGlassEffectDrawn() { return glassEffectDrawn; }
    public void setGlassEffectDrawn(boolean b) { glassEffectDrawn = b; }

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
        double cw = w - 2;
        double eh = Math.max(4, Math.min(cw / 3, h / 6.0));
        double top = eh / 2 + 1;
        double bottom = h - eh / 2 - 1;
        double level = bottom - (bottom - top) * value / 100.0;
        if (value > 0) {
            g.setPaint(usingGradients ? new GradientPaint(1, 0, fillColor.brighter(), (float) (1 + cw), 0, fillColor.darker()) : fillColor);
            g.fill(new Rectangle2D.Double(1, level, cw, bottom - level));
            g.fill(new Ellipse2D.Double(1, bottom - eh / 2, cw, eh));
            g.setColor(fillColor.brighter());
            g.fill(new Ellipse2D.Double(1, level - eh / 2, cw, eh));
        }
        if (glassEffectDrawn) {
            g.setPaint(new GradientPaint(1, 0, new Color(255, 255, 255, 90), (float) (1 + cw / 2), 0, new Color(255, 255, 255, 0)));
            g.fill(new Rectangle2D.Double(1, top, cw / 2, bottom - top));
        }
        g.setColor(outline != null ? outline : Color.darkGray);
        g.setStroke(new BasicStroke(1f));
        g.draw(new Ellipse2D.Double(1, top - eh / 2, cw, eh));
        g.draw(new Ellipse2D.Double(1, bottom - eh / 2, cw, eh));
        g.draw(new java.awt.geom.Line2D.Double(1, top, 1, bottom));
        g.draw(new java.awt.geom.Line2D.Double(1 + cw, top, 1 + cw, bottom));
        g.dispose();
    }

    public void serverPaint(Graphics g) {
        printAll(g);
    }

    public void encode(JCEncodeComponent.Encoding encoding, OutputStream out) throws EncoderException, IOException {
        JCEncodeComponent.encode(encoding, this, out);
    }
}

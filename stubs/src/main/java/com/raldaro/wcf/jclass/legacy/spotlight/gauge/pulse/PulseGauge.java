// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): a pulse gauge drawn plainly with Java2D:
// an arrow that runs across the gauge, the faster the higher its value, animated by a Swing timer on screen or encoded frame by frame.
package com.raldaro.wcf.jclass.legacy.spotlight.gauge.pulse;

import com.raldaro.wcf.jclass.util.JCListenerList;
import com.raldaro.wcf.jclass.util.swing.encode.JCEncodeComponent;
import com.raldaro.wcf.jclass.util.swing.encode.JCEncodeEvent;
import com.raldaro.wcf.jclass.util.swing.encode.JCEncodeListener;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.OutputStream;
import java.util.Enumeration;
import javax.swing.JComponent;
import javax.swing.Timer;
import net.jmge.gif.Gif89Encoder;

public class PulseGauge extends JComponent {
    public enum Directions { RIGHT, LEFT, UP, DOWN }

    protected double value;
    protected double maxValue = 100;
    protected double speed;
    /** Seconds between two moves of the pulse. */
    protected double delaySeconds = 0.1;
    protected double pixelsPerMove;
    protected double currentPixels;
    protected Directions direction = Directions.RIGHT;
    protected int pulseWidth = 20;
    protected int pulseHeight = 20;
    protected int x1;
    protected int y1;
    protected int x1Start;
    protected int y1Start;
    protected int x1Limit;
    protected int y1Limit;
    protected boolean started;
    protected Timer timer;
    protected Gif89Encoder encoder;
    protected OutputStream outputStream;
    private Color headColor = Color.green;
    private JCListenerList encodeListeners;

    public PulseGauge() {
        setPreferredSize(new Dimension(200, pulseHeight));
        timer = new Timer((int) (delaySeconds * 1000), new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                move();
            }
        });
        init();
        initPulseImage();
    }

    /** Called at the end of construction. */
    protected void init() {
    }

    public double getValue() { return value; }

    public void setValue(double value) {
        this.value = value;
        updateSpeed();
    }

    public double getMaxValue() { return maxValue; }

    public void setMaxValue(double maxValue) {
        this.maxValue = maxValue;
        updateSpeed();
    }

    /** Sets the pixels the pulse moves each step from the value's share of the maximum. */
    protected void updateSpeed() {
        double f = maxValue > 0 ? Math.max(0, Math.min(1, value / maxValue)) : 0;
        speed = 80 * f;
        pixelsPerMove = speed * delaySeconds;
    }

    public Color getHeadColor() { return headColor; }
    public void setHeadColor(Color headColor) { this.headColor = headColor; }
    public Directions getDirection() { return direction; }

    public void setDirection(Directions direction) {
        this.direction = direction;
        initPulseImage();
    }

    public int getPulseWidth() { return pulseWidth; }
    public void setPulseWidth(int pulseWidth) { this.pulseWidth = pulseWidth; }
    public int getPulseHeight() { return pulseHeight; }
    public void setPulseHeight(int pulseHeight) { this.pulseHeight = pulseHeight; }

    private Dimension currentSize() {
        Dimension d = getSize();
        return d.width > 0 && d.height > 0 ? d : getPreferredSize();
    }

    /** Puts the pulse at the start of its run for the current size and direction. */
    public void initPulseImage() {
        Dimension d = currentSize();
        switch (direction) {
            case LEFT:
                x1Start = d.width; x1Limit = -pulseWidth;
                y1Start = y1Limit = (d.height - pulseHeight) / 2;
                break;
            case UP:
                y1Start = d.height; y1Limit = -pulseHeight;
                x1Start = x1Limit = (d.width - pulseWidth) / 2;
                break;
            case DOWN:
                y1Start = -pulseHeight; y1Limit = d.height;
                x1Start = x1Limit = (d.width - pulseWidth) / 2;
                break;
            default:
                x1Start = -pulseWidth; x1Limit = d.width;
                y1Start = y1Limit = (d.height - pulseHeight) / 2;
                break;
        }
        x1 = x1Start;
        y1 = y1Start;
        currentPixels = 0;
    }

    public boolean isAtStart() {
        return x1 == x1Start && y1 == y1Start;
    }

    /** One step of the on-screen animation. */
    private void move() {
        currentPixels += pixelsPerMove;
        int delta = (int) currentPixels;
        if (delta < 1) {
            return;
        }
        currentPixels -= delta;
        switch (direction) {
            case LEFT: x1 -= delta; if (x1 < x1Limit) { x1 = x1Start; } break;
            case UP: y1 -= delta; if (y1 < y1Limit) { y1 = y1Start; } break;
            case DOWN: y1 += delta; if (y1 > y1Limit) { y1 = y1Start; } break;
            default: x1 += delta; if (x1 > x1Limit) { x1 = x1Start; } break;
        }
        repaint();
    }

    @Override
    public void addNotify() {
        super.addNotify();
        initPulseImage();
        timer.start();
    }

    @Override
    public void removeNotify() {
        timer.stop();
        super.removeNotify();
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Dimension d = currentSize();
        Color back = getBackground() != null ? getBackground() : Color.black;
        if (isOpaque()) {
            g.setColor(back);
            g.fillRect(0, 0, d.width, d.height);
        }
        int w = pulseWidth;
        int h = pulseHeight;
        Polygon arrow;
        GradientPaint paint;
        switch (direction) {
            case LEFT:
                arrow = new Polygon(new int[] {x1, x1 + w / 2, x1 + w, x1 + w, x1 + w / 2}, new int[] {y1 + h / 2, y1, y1, y1 + h, y1 + h}, 5);
                paint = new GradientPaint(x1, 0, headColor, x1 + w, 0, back);
                break;
            case UP:
                arrow = new Polygon(new int[] {x1 + w / 2, x1 + w, x1 + w, x1, x1}, new int[] {y1, y1 + h / 2, y1 + h, y1 + h, y1 + h / 2}, 5);
                paint = new GradientPaint(0, y1, headColor, 0, y1 + h, back);
                break;
            case DOWN:
                arrow = new Polygon(new int[] {x1 + w / 2, x1, x1, x1 + w, x1 + w}, new int[] {y1 + h, y1 + h / 2, y1, y1, y1 + h / 2}, 5);
                paint = new GradientPaint(0, y1 + h, headColor, 0, y1, back);
                break;
            default:
                arrow = new Polygon(new int[] {x1 + w, x1 + w / 2, x1, x1, x1 + w / 2}, new int[] {y1 + h / 2, y1, y1, y1 + h, y1 + h}, 5);
                paint = new GradientPaint(x1 + w, 0, headColor, x1, 0, back);
                break;
        }
        g.setPaint(paint);
        g.fill(arrow);
        g.dispose();
    }

    /** The gauge painted into an image, as a frame of the animation. */
    protected Image serverSnapshot() {
        return JCEncodeComponent.snapshot(this);
    }

    public Image snapshot() {
        return serverSnapshot();
    }

    public void addEncodeListener(JCEncodeListener listener) {
        encodeListeners = JCListenerList.add(encodeListeners, listener);
    }

    public void removeEncodeListener(JCEncodeListener listener) {
        encodeListeners = JCListenerList.remove(encodeListeners, listener);
    }

    protected void fireEncodeBeginEvent(JCEncodeEvent event) {
        Enumeration<Object> e = JCListenerList.elements(encodeListeners);
        while (e.hasMoreElements()) {
            ((JCEncodeListener) e.nextElement()).encodeBegin(event);
        }
    }

    protected void fireEncodeEndEvent(JCEncodeEvent event) {
        Enumeration<Object> e = JCListenerList.elements(encodeListeners);
        while (e.hasMoreElements()) {
            ((JCEncodeListener) e.nextElement()).encodeEnd(event);
        }
    }
}

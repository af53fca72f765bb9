// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): encodes a component or an image to GIF or PNG through ImageIO.
package com.raldaro.wcf.jclass.util.swing.encode;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public class JCEncodeComponent {

    /** An image format, named as ImageIO knows it. */
    public static class Encoding {
        private final String format;

        Encoding(String format) {
            this.format = format;
        }

        public String getFormat() {
            return format;
        }

        public String getShortName() {
            return format;
        }

        public Encoding getEncoder() {
            return this;
        }

        public void encode(Image image, OutputStream out) throws EncoderException, IOException {
            JCEncodeComponent.encode(this, image, out);
        }
    }

    public static final Encoding GIF = new Encoding("gif");
    public static final Encoding PNG = new Encoding("png");
    public static final Encoding PNG_JCLASS = new Encoding("png");

    private JCEncodeComponent() {
    }

    public static void encode(Encoding encoding, Component component, OutputStream out)
            throws EncoderException, IOException {
        encode(encoding, snapshot(component), out);
    }

    public static void encode(Encoding encoding, Image image, OutputStream out) throws EncoderException, IOException {
        BufferedImage img = toBuffered(image, "gif".equals(encoding.getFormat()));
        if (!ImageIO.write(img, encoding.getFormat(), out)) {
            throw new EncoderException("No ImageIO writer for " + encoding.getFormat());
        }
    }

    /** Paints the component, at its size or else its preferred size, into an image. */
    public static BufferedImage snapshot(Component component) {
        java.awt.Dimension d = component.getSize();
        if (d.width <= 0 || d.height <= 0) {
            d = component.getPreferredSize();
            component.setSize(d);
        }
        component.doLayout();
        BufferedImage img = new BufferedImage(Math.max(1, d.width), Math.max(1, d.height), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        component.printAll(g);
        g.dispose();
        return img;
    }

    static BufferedImage toBuffered(Image image, boolean indexed) {
        if (image instanceof BufferedImage && !indexed) {
            return (BufferedImage) image;
        }
        ImageIcon icon = new ImageIcon(image);
        int w = Math.max(1, icon.getIconWidth());
        int h = Math.max(1, icon.getIconHeight());
        BufferedImage img = new BufferedImage(w, h, indexed ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        if (indexed) {
            g.setColor(java.awt.Color.white);
            g.fillRect(0, 0, w, h);
        }
        g.drawImage(icon.getImage(), 0, 0, null);
        g.dispose();
        return img;
    }
}

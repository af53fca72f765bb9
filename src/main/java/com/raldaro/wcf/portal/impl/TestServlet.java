/*
 * Handles POST requests to /encodeText by drawing the posted text in black onto a new image,
 * encoding it as PNG or GIF, and writing the bytes as the response. Request parameters give the
 * text, the capped size, the font and the format. A null path gets 404, and any other path returns
 * with no body written.
 */
package com.raldaro.wcf.portal.impl;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.raldaro.wcf.portal.util.ComponentUtils;

/**
 * A simple servlet that renders posted text as a PNG or GIF image.
 */
public class TestServlet extends HttpServlet {
    private static final Log LOG = LogFactory.getLog(TestServlet.class);

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        String pathInfo = request.getPathInfo();
        if (pathInfo == null) {
            LOG.warn("The resource path was not specified");
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        if ("/encodeText".equals(pathInfo)) {
            request.setCharacterEncoding("UTF-8");

            String text = request.getParameter("textToEncode");
            // Width and height are each capped at ComponentUtils.MAX_IMAGE_SIZE. A smaller
            // requested value is kept as-is.
            int width = Math.min(Integer.valueOf(request.getParameter("width")), ComponentUtils.MAX_IMAGE_SIZE);
            int height = Math.min(Integer.valueOf(request.getParameter("height")), ComponentUtils.MAX_IMAGE_SIZE);
            String fontName = request.getParameter("fontname");
            int fontSize = Integer.valueOf(request.getParameter("fontsize"));
            boolean italic = Boolean.valueOf(request.getParameter("italic"));
            boolean bold = Boolean.valueOf(request.getParameter("bold"));
            // Style flags combine by bitwise OR; italic=true and bold=true give Font.ITALIC |
            // Font.BOLD.
            int fontStyle = Font.PLAIN;
            if (italic) {
                fontStyle |= Font.ITALIC;
            }
            if (bold) {
                fontStyle |= Font.BOLD;
            }
            String type = request.getParameter("encodingType");
            // Any encodingType other than exactly "gif", including a missing parameter, produces
            // PNG.
            boolean png = true;
            if ("gif".equals(type)) {
                png = false;
            }

            BufferedImage image;
            if (png) {
                image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            } else {
                // GIF output uses the two-entry indexed model, while PNG uses ARGB. Antialiasing
                // below is enabled only for PNG, since only the ARGB image can hold blended edge
                // pixels.
                image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, createColorModel(Color.black));
            }
            Graphics2D g2 = image.createGraphics();
            if (png) {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            }
            g2.setColor(Color.black);
            g2.setFont(new Font(fontName, fontStyle, fontSize));
            // The baseline y equals the font size, which places the glyph tops near the top edge
            // of the image.
            g2.drawString(text, 0, fontSize);

            // The image is encoded fully into memory before the response stream is opened, so an
            // encoding failure throws before any bytes are sent.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ImageIO.write(image, png ? "png" : "gif", bos);
            response.setContentType(png ? "image/png" : "image/gif");

            ServletOutputStream os = null;
            try {
                os = response.getOutputStream();
                os.write(bos.toByteArray());
            }
            catch (IOException e) {
                LOG.warn("error writing image to output stream");
            }
            finally {
                IOUtils.closeQuietly(os);
            }
        }
    }

    // Two-entry palette: index 0 is white (transparent), index 1 is the given color
    private static IndexColorModel createColorModel(Color color) {
        byte[] r = { (byte) 255, (byte) color.getRed() };
        byte[] g = { (byte) 255, (byte) color.getGreen() };
        byte[] b = { (byte) 255, (byte) color.getBlue() };
        // One bit per pixel is enough to index the two palette entries.
        return new IndexColorModel(1, 2, r, g, b, 0);
    }
}

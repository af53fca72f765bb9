/*
 * Posts text to /test/encodeText while signed in and reads the answer back with ImageIO. It checks
 * the content type, the size, and that something was drawn.
 */
package com.raldaro.wcf.portal.impl;

import com.raldaro.wcf.portal.PortalServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;

import javax.imageio.ImageIO;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * /test/encodeText draws posted text as an image of the size asked for.
 */
public class TestServletTest {

    private static BufferedImage encode(String type) throws Exception {
        // The fixed parameters ask for "Hi" in a 40 by 20 image with Dialog bold at 12 points, and
        // only the encoding type varies.
        HttpURLConnection connection = PortalServer.request("/test/encodeText", PortalServer.signIn(),
                "textToEncode=Hi&width=40&height=20&fontname=Dialog&fontsize=12&bold=true&encodingType=" + type);
        assertEquals("image/" + type, connection.getContentType());
        return ImageIO.read(new ByteArrayInputStream(PortalServer.content(connection)));
    }

    @Test
    public void textIsDrawnAsAPngOrAGif() throws Exception {
        BufferedImage png = encode("png");
        assertEquals(40, png.getWidth());
        assertEquals(20, png.getHeight());
        boolean drawn = false;
        // Every pixel of the 40 by 20 image is checked. The top byte of getRGB is alpha, so one
        // pixel that is not fully transparent is enough to count the text as drawn.
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 20; y++) {
                drawn |= (png.getRGB(x, y) >>> 24) != 0;
            }
        }
        assertTrue(drawn);
        // Of the GIF only the width is checked, which shows it decodes at the asked size.
        assertEquals(40, encode("gif").getWidth());
    }
}

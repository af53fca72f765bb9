package com.raldaro.wcf.components.gauge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.portal.PortalServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * The circular gauge of the sample module's CPU view (system:sample.12): the page shows the value of the site's stored metric
 * value sample-cpu (42.5), and the gauge's image, drawn through the renderer, comes as a fragment of its path.
 */
public class CircularGaugeTest {

    @Test
    public void theGaugeShowsItsMetricsAverageAndDrawsItsDial() throws Exception {
        String cookie = PortalServer.signIn();
        String page = PortalViews.page(cookie, "system:sample.12");
        assertTrue(page, page.contains("width=\"200\" height=\"200\" alt=\"42\""));

        HttpURLConnection connection = PortalServer.request("/fragment" + PortalViews.path(page, "new CircularGauge"), cookie, null);
        assertTrue(connection.getContentType(), connection.getContentType().startsWith("image/png"));
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(PortalServer.content(connection)));
        assertEquals(200, image.getWidth());
        assertTrue("the dial is drawn", image.getRGB(100, 100) != image.getRGB(0, 0));
    }
}

package com.raldaro.wcf.components.metrics.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.portal.PortalServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * The metrics chart of the sample module's view system:sample.19 draws the histories of the site's stored metrics
 * metric-cpu and metric-memory (1/1/26, 12:00 to 13:00 UTC, every 10 minutes) through the renderer; its zoom action narrows
 * the chart's time range, so that
 * the points of the cpu line lie further apart.
 */
public class MetricsChartTest {

    @Test
    public void theChartDrawsItsMetricsAndZoomsIntoItsTimeRange() throws Exception {
        String cookie = PortalServer.signIn();
        String page = PortalViews.page(cookie, "system:sample.19");
        String chart = page.substring(page.indexOf("new Chart('")).split("'")[5].substring("/portal".length());

        BufferedImage image = ImageIO.read(new ByteArrayInputStream(PortalServer.content(PortalServer.request(chart + "?_part=chartImage&layout=true", cookie, null))));
        assertEquals(400, image.getWidth());
        int before = pointOf(cookie, chart, "cpu<br/>30.0 at ", 82) - pointOf(cookie, chart, "cpu<br/>15.0 at ", 175);

        assertEquals(204, PortalServer.request(chart, cookie, "_action=zoom&zoomedLeft=100&zoomedWidth=100").getResponseCode());
        PortalServer.content(PortalServer.request(chart + "?_part=chartImage&layout=true", cookie, null));
        int after = pointOf(cookie, chart, "cpu<br/>30.0 at ", 82) - pointOf(cookie, chart, "cpu<br/>15.0 at ", 175);
        assertTrue(before + " -> " + after, before > 20 && after > 2 * before);
    }

    /** The middle of the xs on the line y whose tooltip is the given point's, or 0. */
    private static int pointOf(String cookie, String chart, String label, int y) throws Exception {
        int first = 0;
        int last = 0;
        for (int x = 30; x < 290; x += 2) {
            if (PortalViews.fragment(cookie, chart + "?_part=chartTooltip&pickType=pickSeries&y=" + y + "&x=" + x, null).contains(label)) {
                first = first == 0 ? x : first;
                last = x;
            }
        }
        return (first + last) / 2;
    }
}

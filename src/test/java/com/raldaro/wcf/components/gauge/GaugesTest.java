package com.raldaro.wcf.components.gauge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.portal.PortalServer;

import java.awt.image.BufferedImage;
import java.net.HttpURLConnection;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * The sample's cylinder, pulse and bar gauges (system:sample.130-132) on the stored host gauge-host, whose cpu metric is
 * read through the views' context: the cylinder shows the current average against its maximum, the pulse gauge's arrow
 * comes as a fragment, the bar gauge scales the value between the metric's minimum and maximum and a picked bar runs its
 * action; the cylinder and the pulse gauge print as PDF.
 * The pulse gauge (system:sample.131) takes host system10's cpu metric from the sample data source (the stand-in for
 * the monitoring server) and shows its history, on its page and in its PDF.
 */
public class GaugesTest {

    @Test
    public void theGaugesShowTheStoredMetricAndPrint() throws Exception {
        String cookie = PortalServer.signIn();
        String cylinder = PortalViews.page(cookie, "system:sample.130");
        assertTrue(cylinder, cylinder.contains("width=\"100\" height=\"200\" alt=\"42.5%\""));

        String pulse = PortalViews.page(cookie, "system:sample.131");
        int start = pulse.indexOf("'/", pulse.indexOf("new PulseGauge(")) + 1;
        HttpURLConnection arrow = PortalServer.request("/fragment" + pulse.substring(start, pulse.indexOf('\'', start)) + "?_part=arrow", cookie, null);
        assertTrue(arrow.getContentType(), arrow.getContentType().startsWith("image/png"));

        String bar = PortalViews.page(cookie, "system:sample.132");
        assertTrue(bar, bar.contains("[{v:0.65,m:'',b:[0.2,0.6]}]"));
        String answer = PortalViews.fragment(cookie, "/fragment" + PortalViews.path(bar, "new BarGauge("), "_action=barSelection&bar=cpu");
        assertTrue(answer, answer.contains("class=\"barLabel\">CPU</div>"));

        PortalViews.pdf("system:sample.130");
        PortalViews.pdf("system:sample.131");
    }

    @Test
    public void thePulseGaugeDrawsTheHistoryOfItsMetric() throws Exception {
        String cookie = PortalServer.signIn();
        String pulse = PortalViews.page(cookie, "system:sample.131");
        String graphPart = "/fragment" + PortalViews.path(pulse, "new PulseGauge(") + "?_part=graph&width=200&height=40";
        BufferedImage graph = ImageIO.read(PortalServer.request(graphPart, cookie, null).getInputStream());
        // the line of the history's averages 10, 20, 15, 30, 25 and 40 rises from left to right
        assertTrue(lineHeight(graph, 1) > lineHeight(graph, graph.getWidth() - 2));

        List<BufferedImage> images = PortalViews.pdfImages("system:sample.131");
        assertEquals(1, images.size());
        assertTrue(lineHeight(images.get(0), 1) > lineHeight(images.get(0), images.get(0).getWidth() - 2));
    }

    @Test
    public void thePulseGaugePrintsWithoutItsHistory() throws Exception {
        PortalServer.start();
        ConfigDataObject config = ModuleManager.getModule("system:sample").getView("131").getConfiguration();
        config.set("showHistory", Boolean.FALSE);
        try {
            assertEquals(1, PortalViews.pdfImages("system:sample.131").size());
        } finally {
            config.set("showHistory", Boolean.TRUE);
        }
    }

    /** The row of the image's first drawn pixel in the column, from the top. */
    private static int lineHeight(BufferedImage image, int x) {
        for (int y = 0; y < image.getHeight(); y++) {
            if (image.getRGB(x, y) >>> 24 != 0 && (image.getRGB(x, y) & 0xffffff) != 0xffffff) {
                return y;
            }
        }
        throw new AssertionError("no line in column " + x);
    }
}

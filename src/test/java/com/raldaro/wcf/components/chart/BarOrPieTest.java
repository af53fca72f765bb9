package com.raldaro.wcf.components.chart;

import static org.junit.Assert.assertArrayEquals;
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
 * The sample's bar or pie chart (system:sample.151) draws the stored host's current cpu average (42.5) and its period
 * average (30) as the slices of a pie: the tooltip of a point in each slice names its item, its value and its share
 * (59 and 41 percent), and a point picked runs the chart's selection action, which its flow answers with an update.
 * The page system:sample.235 shows the same chart, its legend external, beside the legend view 237, which lists the
 * chart's items, each with its symbol as an image.
 */
public class BarOrPieTest {

    @Test
    public void thePieSlicesTheItemsByTheirShareOfTheTotal() throws Exception {
        String cookie = PortalServer.signIn();
        String page = PortalViews.page(cookie, "system:sample.151");
        String chart = page.substring(page.indexOf("new Chart('")).split("'")[5].substring("/portal".length());
        PortalViews.fragment(cookie, chart + "?_part=chartLayout&layout=true", null);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(PortalServer.content(PortalServer.request(chart + "?_part=chartImage", cookie, null))));
        assertTrue("two slices", image.getRGB(60, 100) != image.getRGB(150, 200));

        String current = PortalViews.fragment(cookie, chart + "?_part=chartTooltip&pickType=pickSeries&x=60&y=100", null);
        assertTrue(current, current.contains("<td>Current</td><td>42</td><td><center>59</center></td>"));
        String period = PortalViews.fragment(cookie, chart + "?_part=chartTooltip&pickType=pickSeries&x=150&y=200", null);
        assertTrue(period, period.contains("<td>Period</td><td>30</td><td><center>41</center></td>"));

        String answer = PortalViews.fragment(cookie, chart, "_action=selection&x=60&y=100");
        assertTrue(answer, answer.contains("<img class=\"chartImage\""));
    }

    /** The customizer's Export... opens the export wizard, which offers the chart image; finished, it answers the image that the chart draws. */
    @Test
    public void theExportWizardExportsTheChartImage() throws Exception {
        String cookie = PortalServer.signIn();
        String page = PortalViews.page(cookie, "system:sample.151");
        String chart = page.substring(page.indexOf("new Chart('")).split("'")[5].substring("/portal".length());
        PortalViews.fragment(cookie, chart + "?_part=chartLayout&layout=true", null);
        byte[] drawn = PortalServer.content(PortalServer.request(chart + "?_part=chartImage", cookie, null));
        String customizer = PortalViews.fragment(cookie, chart + "?_part=chartCustomizer", null);
        assertTrue(customizer, customizer.contains("WizardComponent.invokeExportWizard("));

        String types = PortalViews.fragment(cookie, chart + "?_part=exportWizard", null);
        assertTrue(types, types.contains("value=\"chartImage\"") && types.contains("Chart image (PNG)"));
        String ready = PortalViews.fragment(cookie, chart + "/exportWizard", "_action=next&exportType=chartImage");
        assertTrue(ready, ready.contains("Ready to export"));
        assertEquals(204, PortalServer.request(chart + "/exportWizard", cookie, "_action=finish").getResponseCode());
        HttpURLConnection image = PortalServer.request(chart + "?_part=exportFromWizard", cookie, null);
        assertEquals("image/png", image.getContentType().split(";")[0]);
        assertArrayEquals(drawn, PortalServer.content(image));
    }

    @Test
    public void theLegendViewListsTheItemsOfTheChartBesideIt() throws Exception {
        String cookie = PortalServer.signIn();
        String page = PortalViews.page(cookie, "system:sample.235");
        assertTrue(page, page.contains("<span class=\"cellContent\">Current</span>") && page.contains("<span class=\"cellContent\">Period</span>"));
        int start = page.indexOf("<img src=/portal/fragment/") + "<img src=/portal".length();
        String symbol = PortalServer.request(page.substring(start, page.indexOf('>', start)), cookie, null).getContentType();
        assertTrue(symbol, symbol.startsWith("image/png"));
    }
}

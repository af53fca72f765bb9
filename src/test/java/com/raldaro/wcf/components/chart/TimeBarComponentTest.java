package com.raldaro.wcf.components.chart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.portal.PortalServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * The overview of the sample module (system:sample.3) holds the time-bar chart view system:sample.2, which draws the
 * history of the site's stored metric metric-cpu (averages 10, 20, 15, 30, 25 and 40, every 10 minutes) as bars.
 */
public class TimeBarComponentTest {

    @Test
    public void theOverviewsChartDrawsABarForEachValueOfTheMetricsHistory() throws Exception {
        String cookie = PortalServer.signIn();
        String page = PortalViews.page(cookie, "system:sample.3");
        String chart = page.substring(page.indexOf("new Chart('")).split("'")[5].substring("/portal".length());
        PortalViews.fragment(cookie, chart + "?_part=chartLayout&layout=true", null);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(PortalServer.content(PortalServer.request(chart + "?_part=chartImage", cookie, null))));

        // from left to right, each run of columns that holds as much of the bars' colour is a bar, as high as its value
        int width = image.getWidth() * 3 / 4;
        int bar = barColour(image);
        List<Integer> heights = new ArrayList<Integer>();
        for (int x = 0, last = 0; x < width; x++) {
            int height = 0;
            for (int y = 0; y < image.getHeight(); y++) {
                height += image.getRGB(x, y) == bar ? 1 : 0;
            }
            if (height > 0 && height != last) {
                heights.add(height);
            }
            last = height;
        }
        List<Long> values = new ArrayList<Long>();
        for (int height : heights) {
            values.add(Math.round(40.0 * height / heights.get(heights.size() - 1)));
        }
        assertEquals(Arrays.asList(10L, 20L, 15L, 30L, 25L, 40L), values);
    }

    /** The tooltip names the bar under any point of it (its lower left corner here), and nothing over the empty plot above it. */
    @Test
    public void aBarsTooltipShowsAnywhereOverTheBar() throws Exception {
        String cookie = PortalServer.signIn();
        String page = PortalViews.page(cookie, "system:sample.2");
        String chart = page.substring(page.indexOf("new Chart('")).split("'")[5].substring("/portal".length());
        PortalViews.fragment(cookie, chart + "?_part=chartLayout&layout=true", null);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(PortalServer.content(PortalServer.request(chart + "?_part=chartImage", cookie, null))));
        int bar = barColour(image);
        int x = 0;
        int top = 0;
        int bottom = 0;
        for (; bottom == 0; x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                top = image.getRGB(x, y) == bar && top == 0 ? y : top;
                bottom = image.getRGB(x, y) == bar ? y : bottom;
            }
        }
        String inside = PortalViews.fragment(cookie, chart + "?_part=chartTooltip&pickType=pickSeries&x=" + (x + 1) + "&y=" + (bottom - 1), null);
        assertTrue(inside, inside.contains("cpu") && inside.contains("10.0"));
        String above = PortalViews.fragment(cookie, chart + "?_part=chartTooltip&pickType=pickSeries&x=" + (x + 1) + "&y=" + (top - 10), null);
        assertTrue(above, !above.contains("cpu"));
    }

    /**
     * The export wizard of the chart (system:sample.2) goes from the chart image to its metrics panel, which lists cpu:
     * with cpu kept, it answers the image that the chart draws; with cpu left out, an image without its bars.
     */
    @Test
    public void theExportWizardsChartImageLeavesOutTheMetricsUnchecked() throws Exception {
        String cookie = PortalServer.signIn();
        String page = PortalViews.page(cookie, "system:sample.2");
        String chart = page.substring(page.indexOf("new Chart('")).split("'")[5].substring("/portal".length());
        PortalViews.fragment(cookie, chart + "?_part=chartLayout&layout=true", null);
        byte[] drawn = PortalServer.content(PortalServer.request(chart + "?_part=chartImage", cookie, null));
        assertArrayEquals(drawn, wizardImage(cookie, chart, false));

        BufferedImage without = ImageIO.read(new ByteArrayInputStream(wizardImage(cookie, chart, true)));
        int bar = barColour(ImageIO.read(new ByteArrayInputStream(drawn)));
        for (int x = 0; x < without.getWidth(); x++) {
            for (int y = 0; y < without.getHeight(); y++) {
                assertNotEquals(bar, without.getRGB(x, y));
            }
        }
    }

    /** The image that the chart's export wizard answers for the chart image, cpu (node 0.0 of its metrics panel) unchecked or not. */
    private static byte[] wizardImage(String cookie, String chart, boolean leaveOutCpu) throws Exception {
        assertTrue(PortalViews.fragment(cookie, chart + "?_part=exportWizard", null).contains("value=\"chartImage\""));
        String metrics = PortalViews.fragment(cookie, chart + "/exportWizard", "_action=next&exportType=chartImage");
        assertTrue(metrics, metrics.contains("Metrics to Export") && metrics.contains("/>cpu</td>"));
        if (leaveOutCpu) {
            assertEquals(204, PortalServer.request(chart + "/exportWizard/metrics/metrics", cookie, "_action=TOGGLE_SELECT_ITEM&nodeId=0.0&selected=false").getResponseCode());
        }
        assertEquals(204, PortalServer.request(chart + "/exportWizard", cookie, "_action=finish").getResponseCode());
        HttpURLConnection image = PortalServer.request(chart + "?_part=exportFromWizard", cookie, null);
        assertEquals("image/png", image.getContentType().split(";")[0]);
        return PortalServer.content(image);
    }

    /** The bars' colour: the one that most of the plot holds (the legend, right of it, left out). */
    private static int barColour(BufferedImage image) {
        Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
        int bar = 0;
        for (int x = 0; x < image.getWidth() * 3 / 4; x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                int rgb = image.getRGB(x, y);
                if (rgb >>> 24 != 0 && (rgb & 0xffffff) != 0xffffff) {
                    counts.put(rgb, counts.containsKey(rgb) ? counts.get(rgb) + 1 : 1);
                    bar = counts.get(rgb) > (counts.containsKey(bar) ? counts.get(bar) : 0) ? rgb : bar;
                }
            }
        }
        return bar;
    }
}

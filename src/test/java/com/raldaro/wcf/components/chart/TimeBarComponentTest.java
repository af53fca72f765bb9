package com.raldaro.wcf.components.chart;

import static org.junit.Assert.assertEquals;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.portal.PortalServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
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

        // the bars' colour is the one that most of the plot holds (the legend, right of it, left out); from left to right,
        // each run of columns that holds as much of it is a bar, as high as its value
        int width = image.getWidth() * 3 / 4;
        Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
        int bar = 0;
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                int rgb = image.getRGB(x, y);
                if (rgb >>> 24 != 0 && (rgb & 0xffffff) != 0xffffff) {
                    counts.put(rgb, counts.containsKey(rgb) ? counts.get(rgb) + 1 : 1);
                    bar = counts.get(rgb) > (counts.containsKey(bar) ? counts.get(bar) : 0) ? rgb : bar;
                }
            }
        }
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
}

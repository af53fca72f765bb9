package com.raldaro.wcf.portal.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raldaro.wcf.portal.PortalServer;

import org.htmlunit.WebClient;
import org.htmlunit.html.DomElement;
import org.htmlunit.html.HtmlImage;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.platform.geom.IntDimension2D;
import org.junit.Test;

/**
 * The sample's graphics in a browser, through the page's own scripts (legacy/scripts/graphics.js): the chart of view 2
 * and the circular gauge of view 12 load the images that the server draws at their size, and the progress of view 187
 * asks for its state until its task completes.
 */
public class GraphicsBrowserTest {

    private static HtmlPage open(WebClient client, String view) throws Exception {
        client.getOptions().setDownloadImages(true);
        HtmlPage page = client.getPage(PortalServer.start() + "/page/" + view);
        client.waitForBackgroundJavaScript(3000);
        return page;
    }

    private static int[] imageSize(HtmlImage image) throws Exception {
        IntDimension2D size = image.getImageData().getWidthHeight();
        return new int[] {size.getWidth(), size.getHeight()};
    }

    @Test
    public void theChartLoadsItsImageAndImageMap() throws Exception {
        try (WebClient client = PortalServer.browser()) {
            HtmlPage page = open(client, "system:sample.2");
            HtmlImage image = (HtmlImage) page.getFirstByXPath("//img[@class='chartImage']");
            assertTrue(image.getSrcAttribute(), image.getSrcAttribute().contains("_part=chartImage"));
            assertEquals(400, imageSize(image)[0]);
            assertEquals(300, imageSize(image)[1]);
            // Once the image is in, the map of its areas (the bars' tooltips) follows.
            assertTrue(page.getByXPath("//map[@name='" + image.getAttribute("usemap").substring(1) + "']/area").size() > 0);
        }
    }

    @Test
    public void theCircularGaugeLoadsItsImage() throws Exception {
        try (WebClient client = PortalServer.browser()) {
            HtmlPage page = open(client, "system:sample.12");
            HtmlImage image = (HtmlImage) page.getFirstByXPath("//img[contains(@src, '_part=default')]");
            assertEquals("42", image.getAltAttribute());
            assertEquals(200, imageSize(image)[0]);
        }
    }

    @Test
    public void theProgressRefreshesUntilItsTaskCompletes() throws Exception {
        try (WebClient client = PortalServer.browser()) {
            HtmlPage page = open(client, "system:sample.187");
            DomElement body = page.getFirstByXPath("//div[contains(@class, 'componentBody')]");
            for (int i = 0; i < 20 && body.getFirstByXPath(".//input[@value='Complete']") == null; i++) {
                client.waitForBackgroundJavaScript(500);
                Thread.sleep(500);
            }
            assertTrue(body.asNormalizedText(), body.asNormalizedText().contains("Counted"));
            assertTrue(body.getFirstByXPath(".//input[@value='Complete']") != null);
        }
    }
}

/*
 * Tests the theme servlet over HTTP, mostly without a cookie. A style sheet comes as text/css, and
 * again gzipped when the client accepts it. Theme and component images come as PNG that ImageIO
 * decodes, and module resources are refused without sign-in. One test calls CustomURLHandler
 * directly with a proxied context to check how links to images get the context path.
 */
package com.raldaro.wcf.portal.impl;

import com.raldaro.wcf.components.ViewComponentHost;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.theme.CustomURLHandler;
import com.raldaro.wcf.portal.PortalServer;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The style sheets and images of the theme pack of the home, served by /themes/THEME/LOCALE/SIZE/FILE, and a component's
 * images, served by /themes/component/COMPONENT/THEME/LOCALE/SIZE/FILE; the links that pages give to images.
 */
public class ThemeServletTest {

    /**
     * The path follows /themes/THEME/LOCALE/SIZE/FILE, here theme application_default, locale en
     * and size NORMAL.
     */
    private static final String STYLE_SHEET = "/themes/application_default/en/NORMAL/portal.css";

    @Test
    public void aThemeServesTheStyleSheetOfItsParent() throws Exception {
        HttpURLConnection connection = PortalServer.request(STYLE_SHEET, null, null);
        assertEquals("text/css", connection.getContentType());
        // The whole body is compared, so any added rule in the style sheet breaks this test.
        assertEquals(".errorMessage { color: #c00000; }\n", new String(PortalServer.content(connection), "UTF-8"));
    }

    @Test
    public void aStyleSheetIsCompressedForAClientThatTakesGzip() throws Exception {
        HttpURLConnection connection = PortalServer.request(STYLE_SHEET, null, null);
        connection.setRequestProperty("Accept-Encoding", "gzip");
        assertEquals("gzip", connection.getHeaderField("Content-Encoding"));
        // GZIPInputStream undoes the compression, which shows the body really is gzip data and not
        // just a header.
        assertTrue(IOUtils.toString(new GZIPInputStream(connection.getInputStream()), "UTF-8").startsWith(".errorMessage"));
    }

    @Test
    public void theBaseThemeAndAComponentServeTheirImages() throws Exception {
        // The first two images come from the base theme. The third uses the component form
        // /themes/component/wcf.chart/... for the chart component's own image.
        for (String image : new String[] {"/themes/application_default/en/NORMAL/images/tree/expand.png",
                "/themes/application_default/en/NORMAL/images/window-decorations/config.png",
                "/themes/component/wcf.chart/application_default/en/NORMAL/images/zoom-prev16.png"}) {
            HttpURLConnection connection = PortalServer.request(image, null, null);
            assertEquals(image, "image/png", connection.getContentType());
            // ImageIO.read gives null when no installed reader can decode the bytes, so a non-null
            // image means a real PNG came back.
            assertNotNull(image, ImageIO.read(connection.getInputStream()));
        }
    }

    /** A path of the portal gets the context path in front of it; a secure web address stays as it is. */
    @Test
    public void onlyAPathOfThePortalGetsTheContextPath() throws Exception {
        // Starts the portal before CustomURLHandler is used outside a request.
        PortalServer.start();
        // The proxy answers getContextPath with "/portal", so the expected prefix is known.
        ComponentContext context = ViewComponentHost.proxy(ComponentContext.class, new Object(),
                Collections.<String, Object>singletonMap("getContextPath", "/portal"));
        // A path starting with "/" gets the context path in front, so "/images/logo.png" becomes
        // "/portal/images/logo.png".
        assertEquals("/portal/images/logo.png", CustomURLHandler.checkAndProcessIfNeeded(context, "/images/logo.png"));
        assertEquals("https://localhost/logo.png", CustomURLHandler.checkAndProcessIfNeeded(context, "https://localhost/logo.png"));
    }

    @Test
    public void moduleResourcesNeedASignedInSession() throws Exception {
        String path = "/themes/module/system:sample/application_default/en/NORMAL/module.css";
        // Without a cookie a module resource answers 403. With a fresh sign-in any status but 403
        // passes.
        assertEquals(403, PortalServer.request(path, null, null).getResponseCode());
        assertNotEquals(403, PortalServer.request(path, PortalServer.signIn(), null).getResponseCode());
    }
}

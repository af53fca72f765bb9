/*
 * Requests pages from the embedded portal's /help path: a page of the help jar, a missing page,
 * and a video path whose encoded id must be escaped in the player's parameters.
 */
package com.raldaro.wcf.help;

import com.raldaro.wcf.portal.PortalServer;

import java.net.HttpURLConnection;

import org.junit.Test;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.*;

/**
 * The help pages of the help jar of the program (WEB-INF/lib/portal-help.jar), served by /help/PATH.
 */
public class HelpServletTest {

    @Test
    public void aHelpPageIsServedFromTheHelpJar() throws Exception {
        HttpURLConnection page = PortalServer.request("/help/exports.html", null, null);
        assertEquals("text/html", page.getContentType());
        assertThat(new String(PortalServer.content(page), "UTF-8"), containsString("an Excel workbook"));
        assertEquals(404, PortalServer.request("/help/nosuch.html", null, null).getResponseCode());
    }

    @Test
    public void aVideoPathGivesAPageThatPlaysTheVideo() throws Exception {
        // The path decodes to video|12<3, and noStart=1 turns autoStart off.
        HttpURLConnection page = PortalServer.request("/help/video%7C12%3C3?noStart=1", null, null);
        String html = new String(PortalServer.content(page), "UTF-8");
        // The id after the bar, 12<3, must appear with its < escaped.
        assertThat(html, containsString("<param name=\"@videoPlayer\" value=\"12&lt;3\" />"));
        assertThat(html, containsString("<param name=\"autoStart\" value=\"false\" />"));
        assertThat(html, containsString("<param name=\"width\" value=\"854\" />"));
    }
}

package com.raldaro.wcf.components.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.portal.PortalServer;

import java.net.HttpURLConnection;

import org.junit.Test;

/**
 * The progress view of the sample module (view 187) follows its task, the tracker of a count that the sample's function
 * 240 starts in the background: the page shows the task's progress in percent, and its refresh action answers with the
 * progress part, marked for the page's script, until the task completes and the part shows the completed message;
 * its Complete then runs the view's flow for the action "complete".
 */
public class ProgressViewComponentTest {

    @Test
    public void refreshAnswersTheProgressPartUntilCompleteRunsTheFlow() throws Exception {
        String cookie = PortalServer.signIn();
        String page = PortalViews.page(cookie, "system:sample.187");
        assertTrue(page, page.contains("<div class=\"progressContainer\"><table class=\"progressTable\"><tr><td style=\"width: 3em; text-align: right;\">"));
        String path = "/fragment" + PortalViews.path(page, "new ProgressViewComponent(");
        HttpURLConnection refresh = PortalServer.request(path, cookie, "_action=refresh");
        assertEquals(200, refresh.getResponseCode());
        assertEquals("true", refresh.getHeaderField("X-WCF-ProgressViewComponent"));
        String part = "";
        for (int i = 0; i < 20 && !part.contains(">Counted<"); i++) {
            Thread.sleep(500);
            part = PortalViews.fragment(cookie, path, "_action=refresh");
        }
        assertTrue(part, part.contains(">Counted<"));
        assertEquals(204, PortalServer.request(path, cookie, "_action=complete").getResponseCode());
    }
}

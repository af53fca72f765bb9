package com.raldaro.wcf.components.progress;

import static org.junit.Assert.assertEquals;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.portal.PortalServer;

import java.net.HttpURLConnection;

import org.junit.Test;

/**
 * The progress view of the sample module (view 187): its refresh action answers with the progress part, marked for the
 * page's script.
 */
public class ProgressViewComponentTest {

    @Test
    public void refreshAnswersTheProgressPart() throws Exception {
        String cookie = PortalServer.signIn();
        String page = PortalViews.page(cookie, "system:sample.187");
        HttpURLConnection refresh = PortalServer.request("/fragment" + PortalViews.path(page, "new ProgressViewComponent("), cookie, "_action=refresh");
        assertEquals(200, refresh.getResponseCode());
        assertEquals("true", refresh.getHeaderField("X-WCF-ProgressViewComponent"));
    }
}

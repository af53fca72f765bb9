package com.raldaro.wcf.components.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.portal.PortalServer;

import java.net.HttpURLConnection;

import org.junit.Test;

/**
 * The sample's key-value view system:sample.122 answers its "download" action by invoking the download task
 * system:sample.120, whose file the script function system:sample.121 gives: the stored row renderers-first of the
 * home's site storage, as an attachment.
 */
public class DownloadFileTest {

    @Test
    public void theViewsActionAnswersWithTheStoredFile() throws Exception {
        String cookie = PortalServer.signIn();
        String page = PortalViews.page(cookie, "system:sample.122");
        String view = PortalViews.path(page, "BreadcrumbTrail.inNormalHeader(");
        HttpURLConnection action = PortalServer.request("/fragment" + view + "/0" + view.substring(view.lastIndexOf('/')), cookie, "_action=download");
        String location = action.getHeaderField("Location");
        HttpURLConnection connection = PortalServer.request(location.substring(location.indexOf("/page/")), cookie, null);
        String content = new String(PortalServer.content(connection), "UTF-8");
        assertTrue(content, content.contains("<set property=\"name\">first</set>"));
        assertEquals("attachment; filename=renderers-first.xml", connection.getHeaderField("Content-Disposition"));
        assertEquals("text/xml", connection.getContentType().split(";")[0]);
    }
}

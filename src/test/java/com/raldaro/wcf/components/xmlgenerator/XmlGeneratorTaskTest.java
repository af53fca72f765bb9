package com.raldaro.wcf.components.xmlgenerator;

import static org.junit.Assert.assertEquals;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.portal.PortalServer;

import java.net.HttpURLConnection;

import org.junit.Test;

/**
 * The sample's key-value view (system:sample.47) answers its "xml" action by invoking the XML generator task
 * system:sample.51: the answer points at the page that gives the task's Velocity template evaluated, as the file the task names.
 */
public class XmlGeneratorTaskTest {

    @Test
    public void theViewsActionAnswersWithTheEvaluatedTemplateAsAFile() throws Exception {
        String cookie = PortalServer.signIn();
        String page = PortalViews.page(cookie, "system:sample.47");
        String view = PortalViews.path(page, "BreadcrumbTrail.inNormalHeader(");
        HttpURLConnection action = PortalServer.request("/fragment" + view + "/0" + view.substring(view.lastIndexOf('/')), cookie, "_action=xml");
        // a fragment request keeps the data and points at the page that gives it
        String location = action.getHeaderField("Location");
        HttpURLConnection connection = PortalServer.request(location.substring(location.indexOf("/page/")), cookie, null);
        assertEquals("<items count=\"5\">a&amp;b</items>", new String(PortalServer.content(connection), "UTF-8"));
        assertEquals("attachment; filename=items.xml", connection.getHeaderField("Content-Disposition"));
        assertEquals("text/xml", connection.getContentType().split(";")[0]);
    }
}

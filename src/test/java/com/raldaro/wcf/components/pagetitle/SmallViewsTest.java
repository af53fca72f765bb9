package com.raldaro.wcf.components.pagetitle;

import static org.junit.Assert.assertTrue;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.portal.PortalServer;

import java.net.HttpURLConnection;

import org.junit.Test;

/**
 * The sample's small views: the page title (system:sample.143) heads the page with metadata2's name of the sample module,
 * on the page and in its PDF; the orientation switch (system:sample.144) shows the view of the orientation its
 * "setOrientation" action names (landscape: the tree 41); the minuscule in the page 150 fills its window with the colour
 * that the state renderer 149 gives the module's name; the severity cylinder (145) and the metric list (146) show and
 * print the stored host's cpu average with the icon and name of their severity (a value of wcf:Severity); the
 * cylinder's image comes as a fragment, and a row of the list picked runs the list's selection action.
 */
public class SmallViewsTest {

    @Test
    public void theSmallViewsShowTheirData() throws Exception {
        String cookie = PortalServer.signIn();
        String title = PortalViews.page(cookie, "system:sample.143");
        assertTrue(title, title.contains("<div class=\"heading1 pageTitle\">Sample</div>"));
        assertTrue(PortalViews.pdf("system:sample.143").contains("Sample"));

        String turning = PortalViews.page(cookie, "system:sample.144");
        String answer = PortalViews.fragment(cookie, "/fragment" + PortalViews.path(turning, "new OrientationSwitch("),
                "_action=setOrientation&orientation=landscape");
        assertTrue(answer, answer.contains("<span class=\"text \">Modules</span>"));

        String states = PortalViews.page(cookie, "system:sample.150");
        assertTrue(states, states.contains("width: 80px; height: 20px; background-color: #109618;"));

        String cylinder = PortalViews.page(cookie, "system:sample.145");
        assertTrue(cylinder, cylinder.contains("42.5<img") && cylinder.contains("plain/normal11.png\" alt=\"Normal\""));
        HttpURLConnection image = PortalServer.request("/fragment" + PortalViews.path(cylinder, "new CylinderComponent(")
                + "?_part=default&width=100&height=150", cookie, null);
        assertTrue(image.getContentType(), image.getContentType().startsWith("image/png"));
        String list = PortalViews.page(cookie, "system:sample.146");
        assertTrue(list, list.contains("<td>CPU</td><td>42.5</td><td><img src=\"") && list.contains("plain/warning11.png\" alt=\"Warning\"/>"));
        String picked = PortalViews.fragment(cookie, "/fragment" + PortalViews.path(list, "Portal.fireAction("), "_action=selection&rowIndex=0");
        assertTrue(picked, picked.contains("<td>CPU</td><td>42.5</td>"));

        assertTrue(PortalViews.pdf("system:sample.145").contains("42.5"));
        String metrics = PortalViews.pdf("system:sample.146");
        assertTrue(metrics, metrics.contains("CPU") && metrics.contains("42.5"));
    }
}
